/*
 * Runnable that fetches an article's thumbnail through FireStorage into memory and hands the bytes
 * to the subclass's onImageRead. It downloads only when the article has a thumbnail URL and no
 * local ./articles/<key>.jpg exists, or when forced.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.utils.FireStorage;

import java.io.File;

public abstract class ImageReader implements Runnable{

    private Article article;

    public abstract void onImageRead(byte[] imagen);

    public ImageReader(Article article){
        this.article = article;
    }

    private boolean forced = false;

    public ImageReader(Article article, boolean forced){
        this.article = article;
        this.forced = forced;
    }

    @Override
    public void run() {
        // Descargar la miniatura si no existe localmente, o siempre si es forzado
        if(article.getThumbUrl() != null && !new File("./articles/" + article.getKey() + ".jpg").exists() || forced){
            byte[] imagen = FireStorage.downloadImage("photos/files/thumb_" + article.getKey() + ".jpg");
            onImageRead(imagen);
        }
    }

}
