/*
 * Holds the outcome of an operation: a success flag and a message, with factory methods for
 * success and error.
 */
package com.zalrafen.phone.ride.utils;

public class Res {


    public boolean OK = true;
    public String Message = "";
    public Res(boolean OK, String Message)
    {
        this.OK = OK;
        this.Message = Message;
    }
    public static Res OK()
    {
        return new Res(true,"");
    }
    public static Res OK(String msg)
    {
        return new Res(true,msg);
    }
    public static Res Error(String msg)
    {
        return new Res(false,msg);
    }

    public boolean hasMessage()
    {
        // True only for a non-null, non-empty message; for example, OK() gives false.
        return (Message != null) && !Message.isEmpty();
    }
}
