package com.dallania.loader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the body of a request. With a targetFile the whole body is written there first and the
 * stream handed on reads that file; failed is set when the body could not be written whole.
 */
public abstract class ByteLoader {

    protected LoadRequest request;
    protected boolean failed = false;

    public ByteLoader(LoadRequest request) {
        this.request = request;
    }

    protected abstract void onStreamReady(InputStream stream);

    final void load(InputStream body) throws IOException {
        if (request.targetFile == null) {
            onStreamReady(body);
            return;
        }
        InputStream stream = null;
        try {
            request.save(body);
            failed = request.cancelled;
            if (!failed)
                stream = new FileInputStream(request.targetFile);
        } catch (IOException e) {
            failed = true;
        }
        onStreamReady(stream);
        if (stream != null)
            stream.close();
    }
}
