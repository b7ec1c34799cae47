/*
 * Converts an object to Java serialization bytes and back, entirely in memory.
 */
package com.intel.security.vsm.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Utility class to serialize / deserialize objects.
 */
public final class SerializationUtil {

    /**
     * Serialize Object to byte array.
     */
    public static byte[] serialize(Object obj) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream os = new ObjectOutputStream(bos);
            try {
                os.writeObject(obj);
            } finally {
                // Closing flushes the object stream's buffered data into bos, which is why
                // toByteArray runs only after this.
                os.close();
            }
            return bos.toByteArray();
        } finally {
            bos.close();
        }
    }

    /**
     * Deserialize byte array to Object.
     */
    public static <T> T deserialize(byte[] b) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(b);
        try {
            T obj;
            ObjectInputStream is = new ObjectInputStream(bis);
            try {
                @SuppressWarnings("unchecked")
                T tmp = (T) is.readObject();
                obj = tmp;
            } finally {
                is.close();
            }
            return obj;
        } finally {
            bis.close();
        }
    }

}

// EOF
