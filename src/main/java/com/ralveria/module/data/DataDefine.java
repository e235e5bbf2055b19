/*
 * Plain holders for horizontal and vertical list rows, raffle entries and messages. Each nested
 * class only has public fields that its users fill and read one by one.
 */
package com.ralveria.module.data;

public class DataDefine {
    // horizontal list item
    static public class ItemDataListHor{
        public String pid;
        public String img;
        public String name;
        public String price;
    }

    // vertical list item
    static public class ItemDataListVer {
        public String gameSrc;
        /**
         * Starts at 0 rather than null, so reading it as an int does not fail until something
         * assigns null.
         */
        public Integer gameSpeed = 0;
        public String gameSpeedUrl;
        public String gameStatus;
        public String gameArea;
        public int enable;
        public String gameQuality;
        public String gameServer;
    }

    static public class ItemDataRaffle{
        public String name;
        public String img;
        public int index;
        public int id;
    }
    static public class ItemDataMsg{
        public int ts;
        public String msg;
        public String img;
    }

}
