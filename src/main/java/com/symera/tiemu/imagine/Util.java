/*
 * Reflection lookups that return null instead of throwing. getMethod finds public methods,
 * including inherited ones.
 */
package com.symera.tiemu.imagine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class Util
{
	public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes)
	{
		try
		{
			return cls.getMethod(name, parameterTypes);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Constructor<?> getConstructor(Class<?> cls, Class<?>... parameterTypes)
	{
		try
		{
			// Finds any declared constructor, private ones included, and makes it accessible.
			Constructor<?> constructor = cls.getDeclaredConstructor(parameterTypes);
			if (constructor.isAccessible() == false)
			{
				constructor.setAccessible(true);
			}

			return constructor;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
