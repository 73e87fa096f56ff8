package com.bea.workshop.common.util;

import java.util.Objects;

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
        return Objects.equals(a, b);
    }
}
