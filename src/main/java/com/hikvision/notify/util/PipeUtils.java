/*
 * Finds the local port of a notify agent. On Windows it writes the text port to a named pipe and
 * parses the reply as a decimal number; on other systems it reads a file holding id,port and takes
 * the second field. getPortByNamedPipe makes up to three attempts and stops at the first positive
 * port, so a caller must treat 0 or -1 as not found.
 */
package com.hikvision.notify.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeUtils {
    /**
     * 日志打印 <br>
     */
    private static final Logger LOG = LoggerFactory.getLogger(PipeUtils.class);

    /**
     * windows管道路径 <br>
     */
    private static String PIPENAME = "\\\\.\\pipe\\opsmgr.notifyagent";

    /**
     * linux文件路径 <br>
     */
    private static String notify_portFile = "/var/.hik.opsMgr.notifyagent.tmp";

    /**
     * 管道关键字 <br>
     */
    private static final String REQ = "port";

    /**
     * 尝试次数 <br>
     */
    private static final int TRYTIME = 3;

    /**
     * 获取管道端口(包括linux和windows管道) <br>
     * 
     * @return 端口
     */
    public static int getPortByNamedPipe() {

        int port = -1;
        // Example: on Windows with no agent each attempt returns -1, so -1 comes back after three
        // attempts; on Linux a missing file gives 0 each time.
        for (int i = 0; i < TRYTIME; i++) {

            String osName = System.getProperty("os.name");
            if ((osName != null) && (osName.contains("Windows"))) {
                // 如果是windows，则通过命名管道获取
                port = getWindowsPort();
            } else {
                // linux走文件获取
                port = getLinuxPort();
            }
            if (port > 0) {
                break;
            }
        }
        return port;
    }

    /**
     * 获取linux中的端口 <br>
     * 
     * @return 端口
     */
    private static int getLinuxPort() {
        File file = new File(notify_portFile);
        if (file.exists()) {
            // 读取文件内的数据,格式为 threadId,port
            String threadAndPort = getNotifyInfo(file);
            // 拆分,PID,port
            String[] threadAndPorts = threadAndPort.split(",");
            // Example: content 1234,8080 splits into two fields and yields 8080; content without a
            // comma yields one field and the method returns 0.
            if (threadAndPorts.length > 1) {
                return Integer.parseInt(threadAndPorts[1]);
            }
        } else {
            LOG.debug(" - the notify_portFile is not exist " + notify_portFile);
        }
        return 0;
    }

    /**
     * 获取windows管道连接且端口返回 <br>
     * 
     * @return 端口
     */
    private static int getWindowsPort() {
        int port = -1;
        RandomAccessFile pipe = null;
        try {
            pipe = new RandomAccessFile(PIPENAME, "rw");
            pipe.write(REQ.getBytes("UTF-8"));
            // Waits 50 ms so the agent can write its reply before the length is checked.
            Thread.sleep(50);
            int l = 0;
            int t = 0;
            // Polls the reply length up to three times in a row without further sleeping; a zero
            // length after that closes the pipe and leaves port at -1.
            while (l == 0 && t++ < TRYTIME) {
                l = (int) pipe.length();
            }
            if (l == 0) {
                if (null != pipe) {
                    try {
                        pipe.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            } else {
                byte[] byteArray = new byte[l];
                for (int i = 0; i < l; i++) {
                    byteArray[i] = pipe.readByte();
                }
                String res = new String(byteArray, "UTF-8");
                // Example: a 4-byte reply 9000 gives port 9000; non-numeric text throws
                // NumberFormatException, which is caught below so -1 is returned.
                port = Integer.parseInt(res);
                pipe.close();
            }

        } catch (Exception e) {
            // Any failure, including a missing pipe or an unparsable reply, is only logged; the
            // pipe is closed and -1 is returned.
            LOG.error(e.getMessage());

            if (null != pipe) {
                try {
                    pipe.close();
                } catch (IOException e1) {
                    // ignore
                }
            }

        }
        LOG.debug(" - the win port is [{}] ", port);
        return port;
    }

    private static String getNotifyInfo(File file) {

        StringBuffer threadAndPort = new StringBuffer();
        // 读取文件信息
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String temp = "";
            // Lines are appended with no separator, so a multi-line file is read as one joined
            // string.
            while ((temp = reader.readLine()) != null) {
                threadAndPort.append(temp);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        LOG.debug(" - the notify thread and port info is [{}]", threadAndPort);
        return threadAndPort.toString();
    }

    /**
     * Calls the Windows lookup 1000 times and prints each result to standard error.
     */
    public static void main(String[] args) {
        for (int i = 0; i < 1000; i++) {
            System.err.println(getWindowsPort());
        }

    }
}
