/*
 * Runs commands through one sh process. Each command is written to its stdin as a line, followed
 * by exit; then stdout is read to the end, then stderr, and the exit code is awaited, all packed
 * into a CommandResult. An optional daemon timer destroys the process after the timeout, which
 * ends its streams so the reads and waitFor can return.
 */
package com.belrenex.screenshort.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 通过 sh 执行命令（管道等由 sh 解析）
 */
public class ShellUtils {

    public static CommandResult execCommand(String command) {
        try {
            // Runs with no timeout. If sh can't start or a stream fails, the IOException becomes a
            // result of -1 with no output lines and the exception message as errorMsg.
            return execCommand(new String[]{command}, 0);
        } catch (IOException e) {
            return new CommandResult(-1, new String[0], e.getMessage());
        }
    }

    /**
     * @param timeoutMs 大于0时，超时后结束 sh 进程
     */
    public static CommandResult execCommand(String[] commands, int timeoutMs) throws IOException {
        final Process process = Runtime.getRuntime().exec("sh");
        Timer timer = null;
        if (timeoutMs > 0) {
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    process.destroy();
                }
            }, timeoutMs);
        }
        try {
            OutputStream os = process.getOutputStream();
            for (String command : commands) {
                os.write((command + "\n").getBytes("UTF-8"));
            }
            // exit and the closed stdin make sh quit after the last command; otherwise it would
            // wait for more input and the reads below would never reach end of stream.
            os.write("exit\n".getBytes("UTF-8"));
            os.close();

            List<String> successMsg = readLines(process.getInputStream());
            List<String> errorMsg = readLines(process.getErrorStream());
            int result = process.waitFor();
            return new CommandResult(result, successMsg.toArray(new String[0]), join(errorMsg));
        } catch (InterruptedException e) {
            // Interruption while waiting is rethrown as IOException, so callers handle one checked
            // type.
            throw new IOException(e);
        } finally {
            if (timer != null) {
                // Cancelling in finally stops the timer on every path, so it can't destroy a
                // process that has already finished, and its thread ends.
                timer.cancel();
            }
        }
    }

    private static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        reader.close();
        return lines;
    }

    /**
     * Puts newlines between lines and none at the end; an empty list gives an empty string.
     */
    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
        }
        return sb.toString();
    }

    public static class CommandResult {
        /** 退出码 */
        public int result;
        /** 标准输出的各行 */
        public String[] successMsgStrs;
        /** 错误输出 */
        public String errorMsg;

        public CommandResult(int result, String[] successMsgStrs, String errorMsg) {
            this.result = result;
            this.successMsgStrs = successMsgStrs;
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            return "CommandResult{result=" + result + ", successMsgStrs=" + Arrays.toString(successMsgStrs)
                    + ", errorMsg=" + errorMsg + "}";
        }
    }
}
