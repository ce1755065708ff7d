package com.dalnetia.devoxx;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int driveway=0x7f020001;
        public static final int flood=0x7f020002;
        public static final int hvac=0x7f020003;
        public static final int ic_action_name=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int mail=0x7f020006;
        public static final int note=0x7f020007;
        public static final int power=0x7f020008;
    }
    public static final class id {
        public static final int drivewayAlert=0x7f05000c;
        public static final int floodAlert=0x7f050000;
        public static final int hvacAlert=0x7f050008;
        public static final int imageDriveway=0x7f05000d;
        public static final int imageFlood=0x7f050001;
        public static final int imageHvac=0x7f050009;
        public static final int imageMailbox=0x7f050005;
        public static final int mailboxAlert=0x7f050004;
        public static final int textDrivewayMessage=0x7f05000f;
        public static final int textDrivewayTitle=0x7f05000e;
        public static final int textFloodMessage=0x7f050003;
        public static final int textFloodTitle=0x7f050002;
        public static final int textHvacMessage=0x7f05000b;
        public static final int textHvacTitle=0x7f05000a;
        public static final int textMailboxMessage=0x7f050007;
        public static final int textMailboxTitle=0x7f050006;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
