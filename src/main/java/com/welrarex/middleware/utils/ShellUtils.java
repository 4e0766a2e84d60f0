/*
 * Runs one command line through a new sh or su process and collects its standard output together
 * with its exit code. The command is written to the shell's stdin followed by exit, and stdin is
 * closed. Standard output is then read to its end before waitFor, and the process is destroyed on
 * every path. Any exception ends in a result of -1 with null output.
 */
package com.welrarex.middleware.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ShellUtils {

    public static class CommandResult {
        /**
         * The shell's exit code, or -1 when starting the shell or talking to it failed.
         */
        public int result;
        // Null when the command printed nothing.
        public String output;

        public CommandResult(int result, String output) {
            this.result = result;
            this.output = output;
        }
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            OutputStream os = process.getOutputStream();
            os.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            // Closing stdin lets the shell end even if it never reads "exit".
            os.close();

            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (output.length() > 0) {
                    output.append('\n');
                }
                output.append(line);
            }
            reader.close();
            int result = process.waitFor();
            return new CommandResult(result, output.length() == 0 ? null : output.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new CommandResult(-1, null);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
