/*
 * Parses the fixed-width prefix of a sign string into platform, type, app id and hex version
 * fields. The prefix is nine characters: one platform character, one type character, four app id
 * characters and three hex version digits. Instances are made only through valueof. It returns
 * null when the string is null or shorter than nine characters, when the type character differs
 * from the one passed in, or when the version digits are not hex.
 */
package com.taobao.wsgsvr;

class AtlasSignHeader {

    public static final String PLATFORM_UNKNOWN = "";
    public static final int PLATFORM_LENGTH = 1;
    public static final String TYPE_UNKNOWN = "";
    public static final int TYPE_LENGTH = 1;
    public static final String APPID_UNKNOWN = "";
    public static final int APPID_LENGTH = 4;
    public static final int VERSION_UNKNOWN = -1;
    public static final int VERSION_LENGTH = 3;
    public static final int HEADER_LENGTH_UNKNOWN = -1;
    /**
     * Nine characters (1 + 1 + 4 + 3); Encrypt and EncryptWithCfg strip exactly this many
     * characters before decrypting.
     */
    public static final int HEADER_LENGTH = PLATFORM_LENGTH+TYPE_LENGTH+APPID_LENGTH+VERSION_LENGTH;

    private AtlasSignHeader() {
    }

    private String mPlatform = PLATFORM_UNKNOWN;
    private String mType = TYPE_UNKNOWN;
    private String mAppId = APPID_UNKNOWN;
    private int mVersion = VERSION_UNKNOWN; // parsed from a hex string
    private int mLength = HEADER_LENGTH_UNKNOWN; // header's length

    public String getPlatform() { return mPlatform; }
    public String getType() { return mType; }
    public String getAppId() { return mAppId; }
    public int getVersion() { return mVersion;}
    public int getLength() { return mLength;}



    public static AtlasSignHeader valueof(String strAtlasSignData, String wbType){
        AtlasSignHeader result = null;

        if ( strAtlasSignData != null
                && strAtlasSignData.length() >= HEADER_LENGTH) {

            String platform = strAtlasSignData.substring(0, PLATFORM_LENGTH);
            String type = strAtlasSignData.substring(PLATFORM_LENGTH, PLATFORM_LENGTH+TYPE_LENGTH);
            // The comparison is case sensitive, and a null wbType never matches, so both give a
            // null result.
            if ( type.equals(wbType) ) { // check type
                String appid = strAtlasSignData.substring(PLATFORM_LENGTH+TYPE_LENGTH, PLATFORM_LENGTH+TYPE_LENGTH+APPID_LENGTH);
                String versionString = strAtlasSignData.substring(PLATFORM_LENGTH+TYPE_LENGTH+APPID_LENGTH, PLATFORM_LENGTH+TYPE_LENGTH+APPID_LENGTH+VERSION_LENGTH);
                int nVersion = VERSION_UNKNOWN;
                try {
                    // Three hex digits, so "00a" gives 10 and "fff" gives 4095; parseInt also
                    // accepts a leading sign, so "-0f" gives -15.
                    nVersion = Integer.parseInt(versionString, 16);
                }
                catch (Exception e) {
                    // A version that is not hex yields null rather than a header with an unknown
                    // version.
                    return result;
                }

                result = new AtlasSignHeader();
                result.mPlatform = platform;
                result.mType = type;
                result.mAppId = appid;
                result.mVersion = nVersion;
                result.mLength = HEADER_LENGTH;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "AtlasSignHeader [Platform=" + mPlatform +
                ", Type=" + mType +
                ", AppId=" + mAppId +
                ", Version=" + mVersion +
                ", Length=" + mLength + "]";
    }
}
