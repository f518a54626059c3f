/*
 * Stores performance limits and color-coding tables as the server's Strings and offers int views
 * of four of them. getFtp, getMaxCadence and getMaxHr parse with Integer.valueOf, and
 * getMaxSpeedKph parses a double and rounds it. Each returns -1 for null, empty or unparsable
 * text, printing the exception in the last case. The color-coding fields are returned unparsed, as
 * JSON array text like the sample above.
 */
package com.zalrafen.shared.data.userdata;

public class EvsUserPerformance {
    /*
    "maxSpeedKph": "306.2399999999999807083076052367687225341796875",
    "maxCadence": "690",
    "maxHr": "837",
    "ftp": "444",
    "maxHrColorCoding": "[{\"key\":\"1\",\"value\":\"3\"},{\"key\":\"10\",\"value\":\"8\"},{\"key\":\"2\",\"value\":\"4\"},{\"key\":\"3\",\"value\":\"4\"},{\"key\":\"4\",\"value\":\"5\"},{\"key\":\"5\",\"value\":\"5\"},{\"key\":\"6\",\"value\":\"6\"},{\"key\":\"7\",\"value\":\"7\"},{\"key\":\"8\",\"value\":\"8\"},{\"key\":\"9\",\"value\":\"12\"}]",
    "hrColorCoding": "[{\"key\":\"1\",\"value\":\"3\"},{\"key\":\"10\",\"value\":\"8\"},{\"key\":\"2\",\"value\":\"4\"},{\"key\":\"3\",\"value\":\"4\"},{\"key\":\"4\",\"value\":\"5\"},{\"key\":\"5\",\"value\":\"5\"},{\"key\":\"6\",\"value\":\"6\"},{\"key\":\"7\",\"value\":\"7\"},{\"key\":\"8\",\"value\":\"8\"},{\"key\":\"9\",\"value\":\"12\"}]",
    "ftpColorCoding": "[{\"key\":\"1\",\"value\":\"90\"},{\"key\":\"2\",\"value\":\"180\"},{\"key\":\"3\",\"value\":\"270\"},{\"key\":\"4\",\"value\":\"360\"},{\"key\":\"5\",\"value\":\"360\"}]"
    */

    public String maxSpeedKph;
    public String maxCadence;
    public String maxHr;
    public String ftp;
    /**
     * These three hold JSON array text of key/value pairs, as in the sample; nothing here parses
     * them.
     */
    public String maxHrColorCoding;
    public String hrColorCoding;
    public String ftpColorCoding;

    public String getFtpColorCoding() {
        return ftpColorCoding;
    }

    public String getHrColorCoding() {
        return hrColorCoding;
    }

    /**
     * Example: "444" gives 444, while "444.5" makes Integer.valueOf throw NumberFormatException,
     * which is caught, so the method gives -1.
     */
    public int getFtp() {
        try {
            return (ftp != null && !ftp.isEmpty()) ? Integer.valueOf(ftp) : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int getMaxCadence() {
        try {
            return (maxCadence != null && !maxCadence.isEmpty()) ? Integer.valueOf(maxCadence) : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The inner null test repeats the outer one, so the outcome matches getFtp: -1 for null or
     * empty text.
     */
    public int getMaxHr() {
        try {
            return (maxHr != null && !maxHr.isEmpty()) ? (maxHr != null) ? Integer.valueOf(maxHr) : -1 : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public String getMaxHrColorCoding() {
        return maxHrColorCoding;
    }

    /**
     * Example: "306.2399999999999807083076052367687225341796875" parses to about 306.24,
     * Math.round yields 306 and the cast gives 306; "12.5" rounds up to 13.
     */
    public int getMaxSpeedKph() {
        try {
            return (maxSpeedKph != null && !maxSpeedKph.isEmpty()) ? (int)Math.round(Double.valueOf(maxSpeedKph)) : -1;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Setters store text as given; parsing happens only in the int getters above.
     */
    public void setFtp(String ftp) {
        this.ftp = ftp;
    }

    public void setFtpColorCoding(String ftpColorCoding) {
        this.ftpColorCoding = ftpColorCoding;
    }

    public void setHrColorCoding(String hrColorCoding) {
        this.hrColorCoding = hrColorCoding;
    }

    public void setMaxCadence(String maxCadence) {
        this.maxCadence = maxCadence;
    }

    public void setMaxHr(String maxHr) {
        this.maxHr = maxHr;
    }

    public void setMaxHrColorCoding(String maxHrColorCoding) {
        this.maxHrColorCoding = maxHrColorCoding;
    }

    public void setMaxSpeedKph(String maxSpeedKph) {
        this.maxSpeedKph = maxSpeedKph;
    }
}
