package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CDROutputStream;
import com.quavivex.cafe.utils.DDSConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * Runs the encode commands in key order into one CDR stream and turns the bytes into an instance
 * handle.
 */
public class GenericKeyHashEncoder<T> implements KeyHashEncoder<T> {

    private List<EncodeCommand> program;
    private DDSConfiguration conf;

    public GenericKeyHashEncoder(List<EncodeCommand> commands, DDSConfiguration conf) {
        this.program = commands;
        this.conf = conf;
    }

    @Override
    public InstanceHandleImpl encode(T object) {
        //After the following process is executed, you must ensure that
        //just-created CDROutputStream and its derived InputStream are being closed
        //They may throw an IOException when we close them, hence a try/finally clause
        //must be set up to close them at the end of the process
        InputStream inputStream = null;
        CDROutputStream outputStream = new CDROutputStream();

        try {
            // Any failing command aborts the whole key, so a partial key is never hashed.
            for (EncodeCommand c : this.program) {
                if (!c.execute(outputStream, object)) {
                    throw new RuntimeException("Unable to encode key");
                }
            }
            inputStream = outputStream.create_input_stream();

            // Check if the KeyHash is less than or equal to 16 only if we do not have to compute md5 hash always !
            if ((inputStream.available() <= 16) && (!conf.KEY_HASH_ALWAYS_MD5.value)) {
                return new InstanceHandleImpl(inputStream);
            } else {
                byte[] cdr = new byte[inputStream.available()];
                inputStream.read(cdr);
                // The MD5 digest is always 16 bytes; a 20-byte key, for example, also yields 16
                // bytes.
                MessageDigest md = MessageDigest.getInstance("MD5");
                synchronized (md) {
                    md.reset();
                    return new InstanceHandleImpl(md.digest(cdr));
                }
            }
        } catch (Exception ite) {
            // Wraps every failure, including a failed command, as an unchecked exception.
            throw new RuntimeException("Unable to encode key", ite);
        } finally {
            try {
                outputStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioe) {
                // An exception thrown here replaces any value or exception coming from the try
                // block.
                throw new RuntimeException("Encoding key : problem closing streams", ioe);
            }
        }
    }
}
