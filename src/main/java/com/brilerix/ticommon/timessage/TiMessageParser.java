/*
 * Turns bytes into TiMessage objects. The instance read methods form an incremental state machine
 * whose fields hold the message, header and value being built, so a message split across calls
 * resumes where the last call stopped. Completed messages are collected and handed back. The
 * static parse runs the same steps on one array and returns only the first complete message. Each
 * message is an id byte and one or two length bytes, then per header a type byte, one or two
 * length bytes and the value.
 */
package com.brilerix.ticommon.timessage;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TiMessageParser {
    private ArrayList<TiMessage> messages = new ArrayList<TiMessage>();
    private TiMessage currentMessage = null;
    /**
     * Bytes of the current message still to read; null while its length byte is awaited, negative
     * between the two bytes of a long length.
     */
    private Integer remaining;
    private TiHeader currentHeader;
    /**
     * Value length of the current header, with the same null and negative states as remaining;
     * once known, it counts down the value bytes not yet copied.
     */
    private Integer headerLength;
    private byte[] bodyBytes;
    private int chunkLength;

    private TiMessageParser() {
    }

    public static TiMessageParser create() {
        return new TiMessageParser();
    }

    /**
     * Reads from index 0 of the backing array up to the limit, ignoring the position, then moves
     * the position to the limit to mark everything consumed.
     */
    public ArrayList<TiMessage> read(ByteBuffer buffer) throws TiMessageParseException {
        ArrayList<TiMessage> messages = read(buffer.array(), buffer.limit());
        ((Buffer) buffer).position(buffer.limit());
        return messages;
    }

    public ArrayList<TiMessage> read(byte[] bytes) throws TiMessageParseException {
        return read(bytes, bytes.length);
    }

    /**
     * Only the first message completed during this call is returned.
     */
    public TiMessage readToTiMessage(byte[] bytes) throws TiMessageParseException {
        ArrayList<TiMessage> messages = read(bytes, bytes.length);
        if (messages != null && messages.size() > 0)
            return messages.get(0);
        else
            return null;
    }

    public ArrayList<TiMessage> read(byte[] bytes, int length) throws TiMessageParseException {
        int start = -1;
        int end = length - 1;
        while (end > start) {
            start++;
            if (currentMessage == null) {
                // Ids from 0xF0 up are response codes, matching TiMessage.isRequest.
                if ((((int) bytes[start]) & 0xFF) >= 0xF0) {
                    currentMessage = new TiResponse(bytes[start]);
                } else {
                    currentMessage = new TiRequest(bytes[start]);
                }
                remaining = null;
                currentHeader = null;

            } else if (remaining == null) {
                // The byte is read signed: 0..127 is the whole length, while a set top bit leaves
                // a negative value that the next branch combines with the following byte. A length
                // byte of 0 completes an empty message at once through the check at the loop's
                // end.
                remaining = (int) bytes[start];
                currentMessage.setLength(remaining);

            } else if (remaining < 0) {
                // The low seven bits become the high byte: 0x81 then 0x2C gives (1 << 8) | 0x2C =
                // 300.
                remaining = (((int) remaining) & 0x7F);
                remaining = remaining << 8 | bytes[start] & 0xFF;
                currentMessage.setLength(remaining);

            } else if (remaining > 0) {
                if (currentHeader == null) {
                    currentHeader = new TiHeader(bytes[start]);
                    headerLength = null;
                    remaining--;
                } else if (headerLength == null) {
                    headerLength = (int) bytes[start];
                    remaining--;
                    if (headerLength < 0) {
                        // continued
                    } else {
                        // A header longer than the rest of its message is rejected rather than
                        // read across the message boundary.
                        if (headerLength > remaining) {
                            throw new TiMessageParseException();
                        }
                        bodyBytes = new byte[headerLength];
                    }
                } else if (headerLength < 0) {
                    headerLength = (((int) headerLength) & 0x7F);
                    headerLength = headerLength << 8 | bytes[start] & 0xFF;
                    remaining--;
                    if (headerLength > remaining) {
                        throw new TiMessageParseException();
                    }
                    bodyBytes = new byte[headerLength];
                } else if (headerLength >= 0) {
                    // Copies as many value bytes as this call has and the header still needs.
                    // bodyBytes.length - headerLength counts those already copied: a 5-byte value
                    // with 3 bytes here fills offsets 0..2, and the next call places the other 2
                    // at offset 3. start moves to the last copied byte because the loop increments
                    // it.
                    chunkLength = end - start + 1;
                    if (headerLength < chunkLength) {
                        chunkLength = headerLength;
                    }
                    System.arraycopy(bytes, start, bodyBytes, bodyBytes.length - headerLength, chunkLength);
                    headerLength -= chunkLength;
                    remaining = remaining - chunkLength;
                    start = start + chunkLength - 1;
                    if (headerLength == 0) {
                        // Type -1 becomes the body, kept apart from the header list; other types
                        // go through addHeader, which routes the sequence and Event types.
                        if (currentHeader.getType() == (byte) -1) {
                            currentMessage.setBody(new TiBody(bodyBytes));
                            currentHeader = null;
                        } else {
                            currentHeader.setValue(bodyBytes);
                            currentMessage.addHeader(currentHeader);
                            currentHeader = null;
                        }
                    }

                }
            }
            if (remaining != null && remaining == 0) {
                // A zero-length header that is the message's last item ends the message right
                // after its length byte, before the copy branch runs, so it is added here with its
                // empty default value.
                if (currentHeader != null) {
                    currentMessage.addHeader(currentHeader);
                }
                this.messages.add(currentMessage);
                currentMessage = null;
                remaining = null;
            }
        }

        // Hands back the collected list and starts a fresh one, so each message is returned once;
        // when nothing completed, an empty list is returned.
        ArrayList<TiMessage> rcv = messages;
        if (messages.size() > 0) {
            rcv = messages;
            messages = new ArrayList<TiMessage>();
        }
        return rcv;
    }

    public static TiMessage parse(byte[] bytes) {
        return parse(bytes, bytes.length);
    }

    /**
     * Returns null when a header length exceeds the message or the bytes end before the first
     * message completes; bytes after that message are ignored.
     */
    public static TiMessage parse(byte[] bytes, int length) {
        int start = -1;
        int end = length - 1;
        TiMessage message = null;
        Integer remaining = null;
        TiHeader currentHeader = null;
        Integer headerLength = null;
        byte[] bodyBytes = null;

        while (end > start) {
            start++;
            if (message == null) {
                if ((((int) bytes[start]) & 0xFF) >= 0xF0) {
                    message = new TiResponse(bytes[start]);
                } else {
                    message = new TiRequest(bytes[start]);
                }
                remaining = null;
                currentHeader = null;
            } else if (remaining == null) {
                remaining = (int) bytes[start];
            } else if (remaining < 0) {
                remaining = (((int) remaining) & 0x7F);
                remaining = remaining << 8 | bytes[start] & 0xFF;
            } else if (remaining > 0) {
                if (currentHeader == null) {
                    currentHeader = new TiHeader(bytes[start]);
                    remaining--;
                    headerLength = null;
                } else if (headerLength == null) {
                    headerLength = (int) bytes[start];
                    remaining--;
                    if (headerLength < 0) {
                        // continued
                    } else {
                        if (headerLength > remaining) {
                            return null;
                        }
                        bodyBytes = new byte[headerLength];
                    }
                } else if (headerLength < 0) {
                    headerLength = (((int) headerLength) & 0x7F);
                    headerLength = headerLength << 8 | bytes[start] & 0xFF;
                    remaining--;
                    if (headerLength > remaining) {
                        return null;
                    }
                    bodyBytes = new byte[headerLength];
                } else if (headerLength >= 0) {
                    int chunkLength = end - start + 1;
                    if (headerLength < chunkLength) {
                        chunkLength = headerLength;
                    }
                    System.arraycopy(bytes, start, bodyBytes, bodyBytes.length - headerLength, chunkLength);
                    headerLength -= chunkLength;
                    remaining = remaining - chunkLength;
                    start = start + chunkLength - 1;
                    if (headerLength == 0) {
                        if (currentHeader.getType() == (byte) -1) {
                            message.setBody(new TiBody(bodyBytes));
                            currentHeader = null;
                        } else {
                            currentHeader.setValue(bodyBytes);
                            message.addHeader(currentHeader);
                            currentHeader = null;
                        }
                    }

                }
            }
            if (remaining != null && remaining == 0) {
                if (currentHeader != null) {
                    message.addHeader(currentHeader);
                }
                return message;
            }
        }

        return null;
    }
}
