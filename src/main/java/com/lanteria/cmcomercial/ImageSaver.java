/*
 * Runnable that downloads an article's thumbnail into ./articles/<key>.jpg, skipping it when the
 * local file already exists or no thumbnail URL is set, unless built with forced true. Success is
 * only printed to standard output, and the error callback does nothing.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.utils.FireStorage;

import java.io.File;

public class ImageSaver implements Runnable{

    private Article article;

    public ImageSaver(Article article){
        this.article = article;
    }

    private boolean forced = false;

    public ImageSaver(Article article, boolean forced){
        this.article = article;
        this.forced = forced;
    }

    @Override
    public void run() {
        // Descargar la miniatura si no existe localmente, o siempre si es forzado
        if(article.getThumbUrl() != null && !new File("./articles/" + article.getKey() + ".jpg").exists() || forced){
            File file = new File("./articles");
            // Creates the single-level target folder, relative to the working directory, before
            // the download writes into it.
            file.mkdir();
            FireStorage.downloadFile("./articles/" + article.getKey() + ".jpg", "photos/files/thumb_" + article.getKey() + ".jpg", new FireStorage.DownloadCallback() {
                @Override
                public void onDownloadSuccess(File downloaded) {
                    System.out.println("Downloaded file for article " + article.getKey());
                }

                @Override
                public void onDownloadError() {

                }
            } );
        }
    }

}
