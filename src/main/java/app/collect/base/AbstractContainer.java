/*
 * Gives each Joinable container a toString of bracketed, comma-separated elements.
 */
package app.collect.base;

import app.collect.core.api.Joinable;

public abstract class AbstractContainer implements Joinable {
  @Override 
  public String toString() {
    return join("[", ", ", "]");
  }
}
