/*
 * Deletes one uploaded log file on success or on a failure with code 422; any other failure keeps
 * the file so a later upload pass sends it again.
 */
package es.zaltaren.sdk.internal.logging;

import es.zaltaren.sdk.utils.Handler;

import java.io.File;

final class FileUploadCallback implements Handler<byte[]> {

    final File file;

    FileUploadCallback(File file) {
        this.file = file;
    }

    @Override
    public void onSuccess(byte[] result) {
        file.delete();
    }

    @Override
    public void onFailure(es.zaltaren.sdk.error.Error error) {
        int code = error.getCode();
        if (code == 422) {
            file.delete();
        }
    }
}
