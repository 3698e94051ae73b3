package com.alrirex.android.sdk._internal;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

public final class ProtoDecoder {

    private ProtoDecoder() {
    }

    /**
     * Reads the first len bytes of data as a protobuf message into message. The messages have no
     * known fields yet, so every field is checked and skipped.
     */
    public static <T> T decode(T message, byte[] data, int len) throws DecodeException {
        CodedInputStream input = CodedInputStream.newInstance(data, 0, len);
        try {
            int tag;
            while ((tag = input.readTag()) != 0 && input.skipField(tag)) {
            }
        } catch (IOException e) {
            throw new DecodeException(e);
        }
        return message;
    }
}
