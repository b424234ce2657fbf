/*
 * Runs a background thread for local management commands. It binds a server socket on loopback at
 * the manage port, accepts one connection at a time, reads the whole input, and calls
 * BrokerManager.stop when the text is "exit". stopWorking clears the loop flag and closes the
 * socket, which unblocks the pending accept.
 */
package com.dalverix.repoconnector.services.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SocketListener extends Thread {

    /**
     * Logs under BrokerManager's logger name, not under this class.
     */
    private static Logger logger = LoggerFactory.getLogger(BrokerManager.class);

    private static final String LOCALHOST = "127.0.0.1";
    private final BrokerManager brokerManager;
    private ServerSocket manageSocket;
    private boolean working = true;

    SocketListener(BrokerManager brokerManager) {
        this.brokerManager = brokerManager;
    }

    public void stopWorking() {
        working = false;

        try {
            if (null != manageSocket) {
                // Closing the socket makes a blocked accept() throw SocketException, which ends
                // run() quietly.
                manageSocket.close();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        try {
            manageSocket = createServerSocket();

            for (Socket socket; working; ) {
                socket = null;

                try {
                    socket = manageSocket.accept();

                    // The input is read until end of stream, so a client must close or shut down
                    // its output before its command is acted on. The platform default charset is
                    // used.
                    String command = IOUtils.toString(socket.getInputStream());

                    // Trimming lets "exit\n" count as exit, and any other text is ignored.
                    if ("exit".equals(command.trim())) {
                        brokerManager.stop();
                    }
                } finally {
                    if (null != socket) {
                        socket.close();
                    }
                }
            }
        } catch (SocketException ignored) {
            // thrown when the server socket is closed by stopWorking()
        } catch (Exception e) {
            // Other failures, such as the port already being in use, end the thread, and no
            // further commands are accepted.
            logger.error("SocketListener error!", e);
        } finally {
            if (null != manageSocket) {
                try {
                    manageSocket.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    private ServerSocket createServerSocket() throws IOException {
        return new ServerSocket(brokerManager.getManagePort(), 50, InetAddress.getByName(LOCALHOST));
    }
}
