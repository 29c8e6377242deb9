/*
 * Builds one fixed-size sticker tile for an ArticleSale, made of an optional barcode row followed
 * by a text block with the description, the content and the price. The constructor stores the sale
 * and the column, fixes the size, and then calls init, which lays out the children from top to
 * bottom. generateBarcode draws the package code as a Code 128 barcode and returns null when there
 * is no code or drawing fails, so init then leaves out the whole barcode row. init also looks up
 * the stored Article by the sale id to compare the sale price with the one-piece discounted price.
 */
package com.lanteria.cmcomercial;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;

import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.velvezo.Dates;
import org.velvezo.Focus;

/**
 * The tile is a VBox, so the order of getChildren().add calls in init sets the vertical order of
 * the rows.
 */
public class BarcodeItem extends VBox {

    private ArticleSale sale;
    /**
     * Stays -1 until the constructor sets it. Only 0, 1 and 2 pick a padding in init; any other
     * value keeps the default padding.
     */
    private int column = -1;

    public BarcodeItem(ArticleSale sale, int column) {
        this.column = column;
        this.sale = sale;
        // Equal min and max sizes pin the tile at 187 by 73.2, so a parent layout can neither
        // stretch nor shrink it.
        setMaxHeight(73.2);
        setMaxWidth(187.0);

        setMinHeight(73.2);
        setMinWidth(187.0);

        // Must run after sale and column are assigned, because init reads both.
        init();
    }

    private ImageView generateBarcode(ArticleSale article) {

        try {
            // A null or blank package code yields null, and init then skips the barcode image and
            // its label row.
            if(article.getCodigoEmpaque() == null || article.getCodigoEmpaque().trim().equals(""))
                return null;
            String text = article.getCodigoEmpaque();
            if(text == null || text.trim().equals(""))
                return null;
            int width = 150;
            int height = 13;
            String imgFormat = "png";
            BufferedImage bufferedImage = null;
            // The encoded matrix is read below module by module, and each set module is drawn as
            // one black pixel on the white background.
            BitMatrix bitMatrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width, height);
            final Canvas canvas = new Canvas(width, height);
            final GraphicsContext gc2D = canvas.getGraphicsContext2D();
            gc2D.setFill(Color.WHITE);
            gc2D.fillRect(0, 0, width, height);
            gc2D.setFill(Color.BLACK);
            for (int v = 0; v < width; v++) {
                for (int h = 0; h < height; h++) {
                    // An out-of-range cell is caught and logged for that cell only, so the rest of
                    // the barcode still gets drawn.
                    try {
                        if (bitMatrix.get(v, h)) {
                            gc2D.fillRect(v, h, 1, 1);
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        System.err.println("Error in v: " + v + ", h: " + h);
                    }
                }
            }
            final ImageView qrView = new ImageView();
            // Smoothing is off so the one-pixel bars keep hard edges when the image is scaled.
            qrView.setSmooth(false);
            // The snapshot turns the canvas into a static image, so the canvas itself never enters
            // the scene.
            qrView.setImage(canvas.snapshot(null, null));
            return qrView;
        } catch (Exception ex) {
            Logger.getLogger(BarcodeItem.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private void init() {

        // The padding depends on the column: column 0 gets 28 on the right, column 1 gets 12 on
        // the right and 2 on the left, and column 2 gets 20 on the left.
        if (column == 1) {
            setPadding(new Insets(2, 12, 2, 2));
        } else if (column == 0) {
            setPadding(new Insets(2, 28, 2, 0));
        } else if (column == 2) {
            setPadding(new Insets(2, 0, 2, 20));
        }
        setAlignment(Pos.BOTTOM_LEFT);

        final MaterialDisplayText descriptionText = new MaterialDisplayText(sale.getDescription());
        descriptionText.setColorCode(MaterialColor.material.BLACK_87);
        descriptionText.setFontSize(8);
        descriptionText.setPadding(new Insets(1, 0, 0, 0));
        descriptionText.setFontWeight(FontWeight.MEDIUM);
        descriptionText.setWrapText(false);
        // A null content value is shown as an empty line, so the layout stays the same.
        final MaterialDisplayText contenidoText = new MaterialDisplayText(sale.getContenido() != null ? sale.getContenido() : "");
        contenidoText.setColorCode(MaterialColor.material.BLACK_87);
        contenidoText.setFontSize(7);

        final HBox box = new HBox();
        final ImageView barcode = generateBarcode(sale);
        final StackPane pa = new StackPane();
        pa.setMaxWidth(70);
        pa.setMaxHeight(30);
        pa.setAlignment(Pos.BOTTOM_RIGHT);
        final MaterialDisplayText barcodeLabel = new MaterialDisplayText("");
        barcodeLabel.setColorCode(new MaterialColor("#000000"));
        barcodeLabel.setFontSize(6);
        barcodeLabel.setFontWeight(FontWeight.BLACK);
        final MaterialDisplayText dateLabel = new MaterialDisplayText(Dates.getToday().getSpanishTextDate("-", 3));
        dateLabel.setColorCode(new MaterialColor("#000000"));
        dateLabel.setFontSize(6);
        dateLabel.setFontWeight(FontWeight.BLACK);
        // An empty box that grows horizontally and pushes the date label to the right edge,
        // opposite the code text.
        final HBox sss = new HBox();
        HBox.setHgrow(sss, Priority.ALWAYS);
        // The label row and the image are added before the text block, so they sit at the top of
        // the tile.
        if(barcode != null) {
            barcodeLabel.setText(sale.getCodigoEmpaque());
            getChildren().add(new HBox(barcodeLabel, sss, dateLabel));
            getChildren().add(barcode);
        }


        // The stored article supplies the reference price that the sale price is compared with
        // below.
        Article original = FirebaseGlobal.findArticle(sale.getId());

        box.setAlignment(Pos.BOTTOM_RIGHT);
        final MaterialDisplayText texto = new MaterialDisplayText(Focus.moneda.format(sale.getPrecioPuntoVenta()));
        final MaterialDisplayText precioText = new MaterialDisplayText(Focus.moneda.format(original.getDiscountPiezasDouble(1l, null)));
        final StackPane tPane = new StackPane(texto);
        // This is an exact double comparison. For example, a sale price of 25.0 against a
        // one-piece price of 25.0 hides the pane and removes its space, so only the bold price
        // shows. A sale price of 30.0 against 25.0 shows 30.0 in smaller grey text with the image
        // stacked over it, next to 25.0.
        if(sale.getPrecioPuntoVenta() == original.getDiscountPiezasDouble(1l, null)) {
            tPane.setVisible(false);
            tPane.setManaged(false);
        }
        // Loaded as a classpath resource and forced to 15 by 15, ignoring its aspect ratio.
        final ImageView tView = new ImageView(new Image("/com/lanteria/cmcomercial/stickers/x-mark.png"));
        tView.setPreserveRatio(false);
        tView.setFitHeight(15);
        tView.setFitWidth(15);
        tPane.getChildren().add(tView);
        box.getChildren().addAll(tPane, precioText);
        texto.setAlignment(Pos.BOTTOM_RIGHT);
        texto.setColorCode(MaterialColor.material.BLACK_54);
        texto.setFontSize(10);
        tPane.setPadding(new Insets(0, 6, 0, 0));
        precioText.setFontWeight(FontWeight.BLACK);
        precioText.setAlignment(Pos.BOTTOM_RIGHT);
        precioText.setColorCode(MaterialColor.material.BLACK_87);
        precioText.setFontSize(15);
        // Letting the price and its box grow, together with the bottom-right alignment, pins the
        // bold price to the lower right corner.
        HBox.setHgrow(precioText, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);
        VBox.setVgrow(box, Priority.ALWAYS);

        getChildren().add(new VBox(descriptionText, contenidoText, box));
    }

}
