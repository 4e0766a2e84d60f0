/*
 * Writes a type as delimited text; join gathers the appendTo output into a String.
 */
package app.collect.core.api;

public interface Joinable {
  void appendTo(Appendable appendable, String start, String joiner, String ending);

  default String join(String start, String joiner, String ending) {
    StringBuilder sb = new StringBuilder();
    appendTo(sb, start, joiner, ending);
    return sb.toString();
  }
}
