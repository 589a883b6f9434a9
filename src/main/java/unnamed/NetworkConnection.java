package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * this implements the connection between the server and the client.
 * the network mode is either socket or HTTP.
 */
public final class NetworkConnection extends Thread {

    /**
     *this is the thread that runs this connection, created in start().
     */
    public Thread worker = null;
    /**
     *the client that receives the packets, passed in through the
     * constructor.
     */
    public ChatClient client = null;
    /**
     *this is the type of connection: 1 for socket, 0 for http
     */
    public byte mode = 1;
    /**
     *the socket of a socket connection.
     */
    private SocketConnection socket = null;
    /**
     *the input stream of a socket connection.
     */
    private InputStream socketIn = null;
    /**
     *the output stream of a socket connection.
     */
    private OutputStream socketOut = null;
    /**
     *This holds the URL for the HTTP connection
     */
    public String url = "";
    /**
     *this is the session key of the HTTP connection.
     */
    public int sessionKey = 0;
    /**
     *an HTTP request succeeded.
     */
    public boolean httpSucceeded = false;
    /**
     *is this for reconnecting or a new connection?
     */
    public boolean reconnecting = false;
    /**
     *the session key as bytes.
     */
    public byte[] keyBuffer = new byte[4];
    /**
     *this is our internal send buffer, sent with the next HTTP POST.
     */
    public SendBuffer sendBuffer = new SendBuffer();
    /**
     *<B>number of bytes received</B>
     */
    public int bytesReceived = 0;
    /**
     *<B>number of bytes sent</B>
     */
    public int bytesSent = 0;

    /**
     *<B> byte buffer that keeps track of how many bytes are used
     * and grows when needed.</B>
     */
    final static class SendBuffer {

        /**
         *how many bytes have been buffered.
         */
        public int size = 0;
        /**
         *the current capacity of the buffer.
         */
        private int capacity = (1 << 10);
        /**
         *the buffered bytes.
         */
        public byte[] data = new byte[capacity];

        /**
         *this will guarantee that there is room for the given amount
         * of additional bytes.
         */
        private void ensureCapacity(int amount) {

            // Capacity doubles until the extra bytes fit: with capacity 1024, size 1000 and amount
            // 100 it becomes 2048. Only the used bytes are copied.
            while (size + amount > capacity) {
                capacity <<= 1;
            }

            // return if no new allocation was needed.
            if (capacity == data.length) {
                return;
            }

            //else allocate and copy data.
            final byte[] oldData = data;
            data = new byte[capacity];
            System.arraycopy(oldData, 0, data, 0, size);
        }

        /**
         *appends the <b>given array</b> to the buffer.
         */
        public final synchronized void append(byte[] buf, int len) {

            // Bytes are taken from buf starting at index 0. The method is synchronized on the
            // buffer, as is the worker's encode-and-clear block, so that block sees either all of
            // a packet or none of it.
            ensureCapacity(len);

            System.arraycopy(buf, 0, this.data, this.size, len);
            //finish by adjusting the size.
            this.size += len;
        }

        /**
         *sets the buffer size to zero,
         * the old allocation is reused.
         */
        public final void clear() {
            // clear takes no lock of its own; the HTTP worker calls it inside its synchronized
            // block.
            this.size = 0;
        }
    }

    /**
     *constructs a new <loc>NetworkConnection</loc>. This class holds
     *a reference to the <loc>ChatClient</loc> which owns this instance.
     * 
     * @param a_ChatClient ChatClient which owns this instance.
     */
    public NetworkConnection(ChatClient a_ChatClient) {
        this.client = a_ChatClient;
    }

    /**
     *Send an HTTP request to the server.
     * 
     * @param params post request content.
     * @return the response buffer. null if the response could not be
     *  retrieved.
     */
    private String postRequest(String params) {
        String response = "";
        StringBuffer request = new StringBuffer();

        HttpConnection c = null;
        OutputStream os = null;
        InputStream is = null;

        try {

            //get connection
            c = (HttpConnection) Connector.open(url);

            //send  post request
            c.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // The length comes from the same getBytes() conversion that is written below.
            c.setRequestProperty("Content-Length",
                    "" + params.getBytes().length);
            c.setRequestMethod(HttpConnection.POST);
            os = c.openOutputStream();
            os.write(params.getBytes());
            os.flush();

            //check response code
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {

                //open response stream
                is = c.openDataInputStream();

                try {

                    //read response
                    byte b = 0;
                    while ((b = (byte) is.read()) != -1) {
                        response += TextUtil.toChar(b);
                    }
                } catch (Exception e) {
                    return null;
                }

                // Set only after a 200 response was read completely. The run loop uses it to tell
                // a lost session from a failed first connect.
                httpSucceeded = true;
                return response;
            }
            // A non-200 status or any exception yields null, which ends the HTTP loop.
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
                if (c != null)
                    c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     *initialize the socket connection.
     * 
     * @param host server host.
     * @param port server port.
     * @return 0 on success, 1 if the socket could not be opened, 2 if its
     *  streams could not be opened.
     */
    public final int connect(String host, int port) {
        int i_error = 0;

        // mode is switched to socket even when the thread already runs; in that case nothing else
        // happens and 0 is returned.
        this.mode = 1;
        if (this.running) {
            return 0;
        }

        try {
            this.socket = (SocketConnection) Connector.open("socket://" + host + ":" + port);
            this.socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
        } catch (Exception ex) {
            // If the open itself failed, socket is still null, so the stream block below is
            // skipped and 1 is returned.
            this.close();

            i_error = 1;
        }

        //if the socket was initialized properly then
        //initialize everything related to the socket.
        try {
            if (this.socket != null) {
                this.socketIn = this.socket.openInputStream();
                this.socketOut = this.socket.openOutputStream();
                // The worker starts only once both streams are open.
                this.start();
            }
        } catch (Exception ex) {
            this.close();

            i_error = 2;
        }
        return i_error;
    }

    /**
     *starts an HTTP session with a cleared session key.
     * 
     * @param newUrl http address to connect to.
     */
    public final int startSession(String newUrl) {
        this.url = newUrl;
        mode = 0;

        // A zero key means no session yet, and the HTTP loop polls only when sessionKey is not
        // zero.
        sessionKey = 0;
        ChatClient.writeInt(keyBuffer, 0, sessionKey);
        start();
        return 0;
    }

    /**
     *close the Socket connection.
     */
    public final void close() {
        try {
            // running is cleared first so that the worker's exception handler and send do not
            // report a lost connection for a close made on purpose. Buffered HTTP packets are
            // dropped.
            this.running = false;

            if (this.socketIn != null)
                this.socketIn.close();
            if (this.socketOut != null)
                this.socketOut.close();
            if (this.socket != null)
                this.socket.close();
            sendBuffer.clear();
        } catch (Exception ex) {
        }
    }

    /**
     *start the connection thread.
     */
    public final void start() {
        try {
            // running must be true before the thread starts, or run would exit at once.
            this.running = true;
            this.worker = new Thread(this);
            worker.start();
        } catch (Exception ex) {
        }
    }

    /**
     *loop while the connection is running.
     */
    public final void run() {

        switch (mode) {
            case 1:
                while (this.running) {
                    try {
                        if (this.socketIn != null) {
                            int b = 0;
                            int i_mode = 0;
                            int i_payloadIndex = 0;
                            int i_xorIndex = 0;
                            // Packet layout: bytes 0 to 4 are the header, bytes 5 to 9 the xor
                            // key, then the payload. Offset 1 holds the message type as a short
                            // and offset 3 the payload length; byte 0 is not read here.
                            byte[] i_packetHeader = new byte[5];

                            while (b != -1) {
                                b = this.socketIn.read();
                                if (b == -1) {
                                    throw new java.io.EOFException();
                                }

                                switch (i_mode) {
                                    case 0:
                                        i_packetHeader[i_mode] = (byte) b;
                                        i_mode++;
                                        break;
                                    case 1:
                                        i_packetHeader[i_mode] = (byte) b;
                                        i_mode++;
                                        break;
                                    case 2:
                                        i_packetHeader[i_mode] = (byte) b;
                                        i_mode++;
                                        break;
                                    case 3:
                                        i_packetHeader[i_mode] = (byte) b;
                                        i_mode++;
                                        break;
                                    case 4:
                                        i_packetHeader[i_mode] = (byte) b;
                                        i_payloadIndex = 0;
                                        i_xorIndex = 0;
                                        i_mode++;

                                        if (NetworkConnection.headerKey.length ==
                                                0)
                                            i_mode++;
                                        break;
                                    case 5:
                                        if (NetworkConnection.headerKey.length >
                                                0)
                                            NetworkConnection.headerKey[i_xorIndex++] =
                                                    (byte) (b & 0x00FF);

                                        //is the xor key complete?
                                        if (i_xorIndex >= NetworkConnection.headerKey.length) {

                                            //xor the header with the key.
                                            ChatClient.xorBytes(
                                                    i_packetHeader, 0,
                                                    NetworkConnection.headerSize -
                                                    NetworkConnection.headerKey.length, NetworkConnection.headerKey);

                                            //extract the message type and payload length.
                                            this.messageType =
                                                    BinaryIo.readShort(i_packetHeader, 1);
                                            this.payloadLength =
                                                    BinaryIo.readShort(i_packetHeader, 3);

                                            //make room for payloads larger than the buffer.
                                            if (this.payloadLength > receiveBuffer.length) {
                                                // The buffer only grows, so a later smaller packet
                                                // reuses it.
                                                receiveBuffer = new byte[this.payloadLength];
                                            }

                                            i_mode++;

                                            // A packet without payload is dispatched right after
                                            // its header.
                                            if (this.payloadLength == 0) {
                                                this.bytesReceived += NetworkConnection.headerSize;
                                                this.client.handlePacket(this.messageType, receiveBuffer, 0, this.payloadLength);
                                                i_mode = 7;
                                            }
                                        }
                                        break;
                                    case 6:
                                        receiveBuffer[i_payloadIndex++] =
                                                (byte) (b &
                                                0x00FF);
                                        if (i_payloadIndex >= this.payloadLength) {

                                            // The statistics count both header and payload bytes.
                                            this.bytesReceived += this.payloadLength +
                                                    NetworkConnection.headerSize;
                                            //xor the payload with the key.
                                            ChatClient.xorBytes(
                                                    receiveBuffer, 0,
                                                    this.payloadLength, NetworkConnection.headerKey);

                                            //pass the packet to the client.
                                            this.client.handlePacket(this.messageType, receiveBuffer, 0, this.payloadLength);

                                            i_mode = 7;
                                        }
                                        break;
                                }
                                // Mode 7 ends the inner loop after one packet, and the outer loop
                                // then sleeps 100 ms before reading the next.
                                if (i_mode == 7) {
                                    break;
                                }
                            }
                        }

                        //this will let other threads work.
                        sleep(100);
                    } catch (Exception ex) {
                        // An exception, including end of stream, counts as a lost connection only
                        // while running is still set; after close it just ends the thread.
                        if (this.running) {
                            this.close();
                            this.client.onConnectionLost();
                        }
                        break;
                    }
                }
                break;
            case 0:
                String response = "";

                while (this.running) {
                    response = "";

                    try {
                        if (sendBuffer.size > 0) {
                            //take the buffered packets out before the post, so that
                            //packets sent during the post wait for the next one.
                            String i_request;
                            // The lock keeps a packet appended during encoding from being lost by
                            // the clear below. Packets added afterwards wait for the next post.
                            synchronized (sendBuffer) {
                                i_request = String.valueOf(PacketCodec.encode(keyBuffer, keyBuffer.length)) +
                                        "\r\n" +
                                        String.valueOf(PacketCodec.encode(
                                        sendBuffer.data, sendBuffer.size));

                                sendBuffer.clear();
                            }
                            response = postRequest(i_request);
                        } else {
                            // With no buffered data and no session key yet, nothing is sent and
                            // response stays "", so the loop just waits.
                            if (sessionKey != 0) {
                                //poll the server
                                response = postRequest(
                                        String.valueOf(PacketCodec.encodeAll(keyBuffer)));
                            }
                        }
                        // null means the post failed. Leaving the loop with response null triggers
                        // the reconnect or error handling below.
                        if (null == response) {
                            break;
                        }

                        if (!response.equals("")) {
                            //compute the transfer statistics.
                            this.bytesReceived += response.length();

                            //decode the response, new size.
                            int len = PacketCodec.decode(response, receiveBuffer);

                            // Each packet in the response spans headerSize plus its payload, so a
                            // payload of 20 takes 30 bytes. The key of each packet sits at pos +
                            // 5.
                            int pos = 0;
                            do { //process every packet of the response.
                                //get the XOR key bytes.
                                System.arraycopy(
                                        receiveBuffer, pos + 5, NetworkConnection.headerKey, 0,
                                        NetworkConnection.headerKey.length);

                                //xor the header with the key.
                                ChatClient.xorBytes(
                                        receiveBuffer, pos,
                                        NetworkConnection.headerSize - NetworkConnection.headerKey.length, NetworkConnection.headerKey);

                                //read the MessageType and PayloadLength of the packet.
                                this.messageType = BinaryIo.readShort(receiveBuffer, pos + 1);
                                this.payloadLength = BinaryIo.readShort(receiveBuffer, pos + 3);

                                //execute the packet.
                                pos += NetworkConnection.headerSize;
                                // A negative length, or one reaching past the decoded data, stops
                                // parsing this response.
                                if (this.payloadLength < 0 || pos + this.payloadLength > len) {
                                    break;
                                }
                                ChatClient.xorBytes(
                                        receiveBuffer, pos, this.payloadLength, NetworkConnection.headerKey);
                                client.handlePacket(this.messageType, receiveBuffer, pos, this.payloadLength);

                                //next packet, starting with the next messageType.
                                pos += this.payloadLength;
                            } while (pos < len);
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        int i_loops = 0;
                        // Waits up to five seconds in one-second steps and ends early once a
                        // packet is buffered.
                        while ((i_loops < 5) && (sendBuffer.size <= 0)) {
                            i_loops++;
                            sleep(1000);
                        }
                    } catch (Exception ex) {
                    }
                }



                //after quiting...
                if (response == null) {
                    // This runs only when a post failed; a stop through close leaves response
                    // non-null and reports nothing.
                    if (httpSucceeded) {//connected before...reconnect
                        // After a working session, the first failure with a session key is
                        // reported as a lost connection and sets reconnecting. A second failure,
                        // or one without a key, is treated as a disconnect and resets both flags.
                        if (!reconnecting && sessionKey != 0) {
                            //try once more
                            client.onConnectionLost();

                            reconnecting = true;
                            return;
                        }//otherwise, treat it as a disconnect
                        client.onDisconnected();

                        reconnecting = false;
                        httpSucceeded = false;
                        return;
                    }//not connected
                    // No request ever succeeded, so the failure is counted as a failed connect.
                    client.connectionError = 1;

                    client.failedConnects++;
                    client.onConnectFailed();
                }
                break;
        }
    }

    /**
     *send a packet over this connection.
     * 
     * @param packet byte array containing the header and the payload
     *  behind it.
     * @param payloadLength length of the payload.
     */
    public final void send(byte[] packet, int payloadLength) {
        // The packet must hold headerSize bytes followed by payloadLength bytes of payload, and
        // the key is written into bytes 5 to 9.
        try {
            //the key of this packet, apart from the one the worker is decoding with.
            byte[] i_key = new byte[NetworkConnection.headerKey.length];

            //fill the XOR key bytes.
            for (int i = 0; i < i_key.length; i++) {
                // Each packet gets a fresh random key, kept in a local array so that the shared
                // headerKey the worker decodes with is not changed.
                i_key[i] = (byte) ChatClient.randomInt(255);
                packet[5 + i] = i_key[i];
            }

            //header of the packet.
            ChatClient.xorBytes(packet, 0,
                    NetworkConnection.headerSize - i_key.length, i_key);

            //payload of the packet.
            ChatClient.xorBytes(packet, NetworkConnection.headerSize,
                    payloadLength, i_key);
        } catch (Exception ex) {
            if (this.running) {
                this.close();
                this.client.onConnectionLost();
            }
        }

        switch (mode) {
            case 1:
                try {
                    // Socket mode writes at once. HTTP mode only buffers, and the packet goes out
                    // with the worker's next post.
                    this.socketOut.write(packet, 0,
                            payloadLength + NetworkConnection.headerSize);
                    this.socketOut.flush();
                    this.bytesSent += payloadLength +
                            NetworkConnection.headerSize;
                } catch (Exception ex) {
                    if (this.running) {
                        this.close();
                        this.client.onConnectionLost();
                    }
                }
                break;
            case 0:
                try {
                    this.sendBuffer.append(packet,
                            payloadLength + NetworkConnection.headerSize);
                } catch (Exception ex) {
                }
                break;
        }
    }

    /**
     *sets the session key used in the HTTP
     * interface to keep the session alive.
     */
    public final void setSessionKey(int key) {
        this.sessionKey = key;
        // keyBuffer is kept in step with sessionKey because the HTTP requests send keyBuffer, not
        // the int.
        ChatClient.writeInt(this.keyBuffer, 0, key);
    }


    /**
     *<B> the xor key of the current packet.</B>
     */
    private static byte[] headerKey = new byte[5];


    /**
     *size of a packet header: message type, payload length and xor key.
     */
    public static final int headerSize = 5 + headerKey.length;

    /**
     *<B> buffer for the received packets.</B>
     */
    private byte[] receiveBuffer = new byte[20 * 1024];
    /**
     *<B> payload length of the current packet.</B>
     */
    private int payloadLength = 0;
    /**
     *<B> message type of the current packet.</B>
     */
    private int messageType = 0;
    /**
     *not used.
     */
    public byte[] pendingData = null;
    /**
     *if the thread is running.
     */
    public boolean running = false;
}
