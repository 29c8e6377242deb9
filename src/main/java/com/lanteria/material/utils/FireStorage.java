/*
 * Moves files between local disk and the default Cloud Storage bucket of the initialised Firebase
 * app. Uploads can start from a JavaFX file chooser, a byte array, a stream or a File. Each upload
 * strips one leading slash from the cloud path, creates the blob with the MIME type in element 0
 * of a type pair, and reports the blob's media link through UploadCallback. Downloads load a
 * blob's whole content into memory and either return it or write it to a local path and notify
 * DownloadCallback. The chooser route registers an "upload_file" job with BackgroundJobs, and
 * uploadFile removes it after a successful upload when a callback is given.
 */
package com.lanteria.material.utils;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.firebase.cloud.StorageClient;
import com.lanteria.material.MaterialDesign;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.FileChooser;

public class FireStorage {

    /**
     * Each type pair holds the MIME type sent as the blob content type at index 0, and the file
     * extension used by the chooser filter at index 1. Several extensions may be joined with "/"
     * at index 1.
     */
    public static String[] TYPE_TEXT_XML = new String[]{"text/xml", ".xml"};
    public static String[] TYPE_IMAGE_PNG = new String[]{"image/png", ".png"};
    public static String[] TYPE_IMAGE_JPEG = new String[]{"image/jpeg", ".jpg"};



    public interface UploadCallback {

        /**
         * downloadURL is the blob's media link. file is the uploaded local File, or null when the
         * upload came from bytes or a stream.
         */
        public void onUploadSuccess(String downloadURL, File file);

        public void onUploadError(String message);
    }

    public interface DownloadCallback {
        public void onDownloadSuccess(File file);
        public void onDownloadError();
    }


    /**
     * Every upload failure that is caught is reported with this same message, whatever its real
     * cause.
     */
    public static String ERROR_FILE_NOT_FOUND = "File not found";

    /**
     * Returns at once. The dialog opens later on the FX thread, and the callback runs on a
     * separate worker thread, not on the FX thread.
     */
    public static void uploadFileFromChooser(String chooserTitle, String fullName, String[] type, UploadCallback callback) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(chooserTitle);
        // Splitting on "/" gives one filter per extension. For example ".png/.jpg" yields "PNG
        // Files" for *.png and "JPG Files" for *.jpg, while TYPE_IMAGE_PNG yields only "PNG
        // Files".
        String[] extensions = type[1].split("/");
        for (String extension : extensions) {
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter(extension.replace(".", "").toUpperCase() + " Files", "*" + extension));
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // showOpenDialog must run on the FX thread, which is why it sits inside runLater.
                // It returns null when the user cancels, and then the worker thread does nothing.
                File selectedFile = fileChooser.showOpenDialog(MaterialDesign.primary);

                // The upload runs on its own thread so that network I/O does not freeze the JavaFX
                // UI.
                Thread thre = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedFile != null) {
                            BackgroundJobs.addBackgroundJob("upload_file", chooserTitle);
                            FireStorage.uploadFile(selectedFile, fullName, type, callback);
                        }
                    }
                }
                );
                thre.start();

            }
        });
    }


    /**
     * Blocks on the caller's thread and returns the whole blob content, or null when no blob
     * exists at that path. For example, "/img/a.png" is looked up as "img/a.png".
     */
    public static byte[] downloadImage(String cloudPath){
        Bucket bucket = StorageClient.getInstance().bucket();
        // Blob names are stored without a leading slash, so exactly one leading slash is dropped.
        String blobName = (cloudPath.startsWith("/"))?cloudPath.substring(1):cloudPath;
        Blob blob = bucket.get(blobName);
        if(blob != null){
            byte[] fileData = blob.getContent();
            
            return fileData;
        }
        
        return null;
    }

    /**
     * Runs synchronously and overwrites any file at localPath. onDownloadError is called only when
     * no blob exists at the cloud path.
     */
    public static void downloadFile(String localPath, String cloudPath, DownloadCallback callback){
        Bucket bucket = StorageClient.getInstance().bucket();
        String blobName = (cloudPath.startsWith("/"))?cloudPath.substring(1):cloudPath;
        Blob blob = bucket.get(blobName);
        if(blob != null){
            byte[] fileData = blob.getContent();
            String fileName = localPath;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileName);
                fos.write(fileData);
                fos.close();
                if (callback != null) {
                    callback.onDownloadSuccess(new File(localPath));
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(FireStorage.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(FireStorage.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }else if (callback != null) callback.onDownloadError();
    }

    /**
     * The array is wrapped in a stream, and uploadStream closes that stream when it finishes.
     */
    public static void uploadBytes(byte[] array, String fullName, String[] type, UploadCallback callback){
        InputStream is = new ByteArrayInputStream(array);
        uploadStream(is, fullName, type, callback);
    }

    /**
     * Takes ownership of the stream and closes it whether the upload succeeds or fails. Any
     * exception, including a network failure, reaches the callback as ERROR_FILE_NOT_FOUND.
     */
    public static void uploadStream(InputStream stream, String fullName, String[] type, UploadCallback callback){
        try {
            Bucket bucket = StorageClient.getInstance().bucket();
            String blobName = (fullName.startsWith("/"))?fullName.substring(1):fullName;
            Blob blob = bucket.create(blobName, stream, type[0]);
            String downloadURL = blob.getMediaLink();
            // A null file is passed because no local file backs this upload.
            if(callback != null) callback.onUploadSuccess(downloadURL, null);
        } catch (Exception ex) {
            if(callback != null) callback.onUploadError(ERROR_FILE_NOT_FOUND);
            Logger.getLogger(FireStorage.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                    Logger.getLogger(FireStorage.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Blocks on the caller's thread. The FileInputStream is closed in finally, even when blob
     * creation fails.
     */
    public static void uploadFile(File file, String fullName, String[] type, UploadCallback callback) {

        FileInputStream content = null;

        try {
            Bucket bucket = StorageClient.getInstance().bucket();
            String blobName = (fullName.startsWith("/"))?fullName.substring(1):fullName;
            content = new FileInputStream(file);
            Blob blob = bucket.create(blobName, content, type[0]);
            String downloadURL = blob.getMediaLink();
            if(callback != null) {
                callback.onUploadSuccess(downloadURL, file);
                // This ends the "upload_file" job that uploadFileFromChooser registered before it
                // started the upload.
                BackgroundJobs.removeBackgroundJob("upload_file");
            }
        } catch (FileNotFoundException ex) {
            if(callback != null) callback.onUploadError(ERROR_FILE_NOT_FOUND);
            Logger.getLogger(FireStorage.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException ex) {
                    Logger.getLogger(FireStorage.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

}
