package com.bea.workshop.common.util;

public final class ObjectUtil
{
    private ObjectUtil()
    {
    }

    /**
     * @return true when both are null or a equals b
     */
    public static boolean equals(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
