/*
 * Holds REST path templates as API objects and turns them into request paths by filling their %s
 * placeholders with String.format; templates without placeholders are used as they are.
 */
package com.zalrafen.phone.ride.utils;

public class APIBuilder
{
    public static final String V1 = "v1";
    public static final String V1_1 = "v1.1";
    public static final String V2 = "v2";

    public static API OTA = new API("/api/" + V1 + "/ota/latest/");

    public static API Events = new API("/api/" + V1 + "/analytics/");

    public static API Legal = new API("/api/pub/legal/");

    public static final String AuthV2 = "/auth/" + V2;

    public static class Route
    {
        public static final API Base = new API("/api/" + V1_1 + "/route");
        public static final API get = new API(Base.path);
        /**
         * Nested paths extend Base.path, e.g. delete.build("42") gives /api/v1.1/route/42/delete.
         */
        public static final API fromActivity = new API(Base.path + "/from_activity/%s");
        public static final API delete = new API(Base.path + "/%s/delete");
    }

    public static class User
    {
        public static final API Stats = new API("/api/" + V1 + "/user_stats/getStats?" +
                "week=%s&month=%s&year=%s");
    }

    /**
     * A null params array returns the path unformatted. An empty array still goes through
     * String.format, which throws MissingFormatArgumentException for a path containing %s; extra
     * arguments are ignored.
     */
    public static String build(API api, String... params)
    {
        String res;
        if (params != null){
            res = String.format(api.path, params);
        }
        else{
            res = api.path;
        }
        return res;
    }

    public static class API
    {
        public final String path;
        public API(String val)
        {
            path = val;
        }

        public String build(String... params){
            return APIBuilder.build(this, params);
        }

        /**
         * A call with no arguments resolves to this overload, so the path is returned without
         * formatting.
         */
        public String build(){
            return path;
        }
    }
}
