/*
 * Encodes a small JPEG into a temporary folder, uploads it through FireStorage to a thumbnail path
 * built from a unique article key, and captures the download link from the upload callback. It
 * then checks that the same bytes come back twice: once from a direct download and once through
 * ImageSaver writing under the articles folder. A key that was never uploaded must download as
 * null.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteria.StandIn;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.utils.FireStorage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An article's photo in Storage: uploaded as "Subir imagen" uploads the chosen file, and fetched
 * again as the article cards fetch their thumbnails.
 */
class ArticlePhotoTest {

    @Test
    void anUploadedPhotoComesBackByteForByteAndAMissingOneIsNull(@TempDir Path folder) throws Exception {
        StandIn.connect();
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // A single orange pixel keeps the picture from being a plain black image.
        image.setRGB(5, 5, Color.ORANGE.getRGB());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Both later comparisons use these encoded bytes, not the image, so JPEG's lossy encoding
        // cannot make them differ.
        ImageIO.write(image, "jpg", jpeg);
        File chosen = folder.resolve("foto.jpg").toFile();
        Files.write(chosen.toPath(), jpeg.toByteArray());
        Article article = new Article();
        article.setKey(StandInData.unique("A"));
        article.setThumbUrl("stored");
        // A one-element array lets the anonymous callback hand the link back, since a captured
        // local must be effectively final.
        String[] link = new String[1];

        FireStorage.uploadFile(chosen, "/photos/files/thumb_" + article.getKey() + ".jpg", FireStorage.TYPE_IMAGE_JPEG,
                new FireStorage.UploadCallback() {
                    @Override
                    public void onUploadSuccess(String downloadURL, File file) {
                        link[0] = downloadURL;
                    }

                    @Override
                    public void onUploadError(String reason) {
                    }
                });

        // This is checked right after uploadFile returns, so the success callback must already
        // have run; an upload error leaves the link null.
        assertNotNull(link[0], "the download link");
        assertArrayEquals(jpeg.toByteArray(), FireStorage.downloadImage("/photos/files/thumb_" + article.getKey() + ".jpg"));
        new ImageSaver(article, true).run();
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(Paths.get("articles", article.getKey() + ".jpg")));
        // A fresh unique key has no file, and the download gives null rather than throwing.
        assertNull(FireStorage.downloadImage("/photos/files/thumb_" + StandInData.unique("A") + ".jpg"));
    }
}
