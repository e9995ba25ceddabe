/*
 * Thin wrappers over Java reflection and Java serialization that turn lookup and access failures
 * into null, 0 or a silent no-op instead of checked exceptions. Classes are found by name and
 * instantiated through a no-arg constructor, and their public fields and methods are looked up and
 * used. Objects are turned into Base64 strings and back. Generic type arguments and public field
 * values can be read for inspection. checkTrue and checkNotNull throw on purpose when their check
 * fails.
 */
package com.velritia.collage.util;

import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ReflectUtils {

    /**
     * Returns an empty array for size 0. A primitive element type such as int.class builds an
     * int[], which fails the cast to an object array, so the result is null, as it is for any
     * other creation error.
     */
    public static <T> T[] newArray( Class<?> elementType, int size ) {
        if( elementType == null || size < 0 )
            return null;
        try {
            T[] array = (T[]) Array.newInstance( elementType, size );
            return array;
        } catch ( Exception e ) {
            return null;
        }

    }

    public static void checkTrue( boolean value, String msg ) {
        if( !value ) {
            throw new AssertionError( msg );
        }
    }

    /**
     * Uses the public no-arg constructor; a missing or inaccessible one yields null. An exception
     * thrown by the constructor itself is passed on by Class.newInstance rather than caught here.
     */
    public static <T> T newInstance( Class<?> clazz ) {
        if( clazz == null )
            return null;
        T ret = null;
        try {
            ret = (T) clazz.newInstance();
        } catch ( InstantiationException | IllegalAccessException e ) {
        }

        return ret;
    }

    /**
     * Returns null when the name is null or unknown, since forName then returns null and
     * newInstance passes it through.
     */
    public static <T> T newInstanceByName( String className ) {
        Class<?> clazz = forName( className );
        return newInstance( clazz );
    }

    @Nullable
    public static String serialize( Object obj ) {
        if( obj == null )
            return null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream( bout );
            out.writeObject( obj );
            byte[] bytes = bout.toByteArray();
            return Base64.encodeToString( bytes, Base64.DEFAULT );
        } catch ( IOException e ) {
        }
        return null;
    }

    @Nullable
    public static <T> T deserialize( String str ) {
        if( str == null )
            return null;

        byte[] bytes = Base64.decode( str, Base64.DEFAULT );
        T data = null;
        ByteArrayInputStream bin = new ByteArrayInputStream( bytes );
        try {
            ObjectInputStream in = new ObjectInputStream( bin );
            data = (T) in.readObject();
        } catch ( IOException e ) {
        } catch ( ClassNotFoundException e ) {
        }
        return data;
    }

    public static Class<?> getFirstTypeArgument( Type type ) {
        List<Class<?>> list = getTypeArguments( type );
        if( list == null || list.isEmpty() )
            return null;
        return list.get( 0 );
    }

    @Nullable
    public static List<Class<?>> getTypeArguments( Type type ) {
        if( type == null )
            return null;
        if( type instanceof ParameterizedType ) {
            Type[] types = ( (ParameterizedType) type ).getActualTypeArguments();
            if( types == null || types.length < 1 )
                return null;

            List<Class<?>> list = new ArrayList<>( types.length );
            for( Type item : types ) {
                list.add( (Class<?>) item );
            }
            return list;
        }
        return null;
    }

    @Nullable
    public static Field findFieldIgnoreCase( Class<?> clazz, String name ) {
        if( clazz == null || name == null )
            return null;
        Field[] fields = clazz.getFields();
        if( fields == null )
            return null;
        for( Field field : fields ) {
            if( field.getName().equalsIgnoreCase( name ) )
                return field;
        }
        return null;
    }

    @Nullable
    public static Object getFieldValue( Field field, Object object ) {
        Object value = null;
        try {
            value = field.get( object );
        } catch ( IllegalArgumentException | IllegalAccessException e ) {
        }
        return value;
    }

    @Nullable
    public static Method findMethod( Class<?> clazz, String name, Class... paramClasses ) {
        if( clazz == null || name == null )
            return null;
        Method method = null;
        try {
            method = clazz.getMethod( name, paramClasses );
        } catch ( NoSuchMethodException e ) {
        }
        return method;
    }

    /**
     * Finds the field ignoring case and reads it; for a static field the class argument is
     * ignored. Returns 0 when the field is missing, not static, or not an int, so a failure cannot
     * be told apart from a stored 0.
     */
    public static int getStaticInt( Class<?> clazz, String fieldName ) {
        Field field = findFieldIgnoreCase( clazz, fieldName );
        if( field == null )
            return 0;
        try {
            return (Integer) field.get( clazz );
        } catch ( Exception e ) {
            return 0;
        }

    }

    public static <T> T checkNotNull( T object, String name ) {
        if( object == null )
            throw new IllegalArgumentException( name + " should not be null!" );
        return object;
    }

    @Nullable
    public static Class<?> forName( String className ) {
        if( className == null )
            return null;
        try {
            return Class.forName( className );
        } catch ( ClassNotFoundException e ) {
            return null;
        }
    }

    public static Field getPublicField( Class<?> clazz, String name ) {
        if( clazz == null || name == null )
            return null;
        Field field = null;
        try {
            field = clazz.getField( name );
        } catch ( NoSuchFieldException e ) {
        }
        return field;
    }

    /**
     * Returns null when met or target is null, when the call fails, or when the method returns
     * null or is void. Exceptions thrown inside the method arrive wrapped in
     * InvocationTargetException and are swallowed.
     */
    public static Object invokeMethod( Method met, Object target, Object... args ) {
        if( met == null || target == null )
            return null;
        try {
            return met.invoke( target, args );
        } catch ( IllegalArgumentException | IllegalAccessException | InvocationTargetException e ) {
        }
        return null;
    }

    /**
     * A null value is skipped, so this cannot set a field to null. Wrong value types or final
     * fields fail without notice.
     */
    public static void setFieldValue( Field field, Object object, Object value ) {
        if( field == null || object == null || value == null )
            return;
        try {
            field.set( object, value );
        } catch ( IllegalArgumentException | IllegalAccessException e ) {
        }
    }

    /**
     * Matches declared member classes by simple name ignoring case, non-public ones included.
     */
    public static Class<?> getDeclaredInnerClass( Class<?> clazz, String name ) {
        Class<?>[] classes = clazz.getDeclaredClasses();
        if( name == null || classes == null || classes.length == 0 )
            return null;

        for( Class<?> c : classes ) {
            if( c.getSimpleName().equalsIgnoreCase( name ) )
                return c;
        }
        return null;
    }

    @Nullable
    public static StringBuilder dumpFields( Object bean ) {
        if( bean == null )
            return null;

        StringBuilder sb = new StringBuilder( bean.getClass().getName() );
        sb.append( ":{\n" );

        Field[] fields = bean.getClass().getFields();
        for( Field field : fields ) {
            if( Modifier.isStatic( field.getModifiers() ) )
                continue;
            sb.append( field.getName() ).append( " : " );
            Object object = getFieldValue( field, bean );
            if( object == null )
                sb.append( "null" );
            else
                sb.append( object.toString() );
            sb.append( ", \n" );
        }

        sb.append( "};" );

        return sb;
    }

}
