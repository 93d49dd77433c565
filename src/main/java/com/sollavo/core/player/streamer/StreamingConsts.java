package com.sollavo.core.player.streamer;

public class StreamingConsts {

    /**
     * Stream formats as the server numbers them.
     */
    public enum StreamType {
        /**
         * The numbers must stay distinct, since parse returns the first match.
         */
        UNKNOWN(0), AAC(1), HLS(2);

        public final int value;

        StreamType(int value) {
            this.value = value;
        }

        /**
         * An unknown number gives UNKNOWN.
         */
        public static StreamType parse(int value) {
            for (StreamType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
