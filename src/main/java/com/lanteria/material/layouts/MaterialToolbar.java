/*
 * Stacks the status bar above a row that holds the menu button, the title and the action buttons.
 * The title's inline style is always rebuilt by updateTitle from both textColor, which setColor
 * sets, and titleSize, which setBig sets, so either change keeps the other. The layout in this
 * package reaches the package-private members: it wires the menu button's action through
 * getMenuButton and sets the title, the color, the size and the action buttons.
 */
package com.lanteria.material.layouts;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * A layout's top bar: the status bar over a row with the menu button, the title and the action
 * buttons. Its text is dark on light colors and white on dark ones.
 */
public class MaterialToolbar extends VBox {

    private final MaterialStatusBar statusBar = new MaterialStatusBar();
    /**
     * The icon is loaded once, when the toolbar is built; setMenuImage swaps the image in the same
     * view.
     */
    private final ImageView menuIcon = new ImageView(MaterialDesign.getImage("ic_menu"));
    private final Button menuButton = new Button();
    private final Label titleLabel = new Label();
    private final HBox actionsBox = new HBox(8);
    private final HBox bar;
    private String textColor = "white";
    private int titleSize = 20;

    public MaterialToolbar() {
        menuIcon.setFitHeight(40);
        // The height is fixed at 40 and the width follows the image's ratio.
        menuIcon.setPreserveRatio(true);
        menuButton.setGraphic(menuIcon);
        menuButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
        HBox span = new HBox();
        HBox.setHgrow(span, Priority.ALWAYS);
        actionsBox.setAlignment(Pos.CENTER_RIGHT);
        bar = new HBox(16, menuButton, titleLabel, span, actionsBox);
        bar.setAlignment(Pos.CENTER_LEFT);
        // This call must come after bar is created, because it sets bar's padding; it also applies
        // the default title size of 20.
        setBig(false);
        getChildren().addAll(statusBar, bar);
        // The primary color is applied last so that the title gets the text color that suits that
        // background.
        setColor(MaterialDesign.getPrimaryColorCode());
    }

    public MaterialStatusBar getStatusBar() {
        return statusBar;
    }

    public void setMenuImage(Image image) {
        menuIcon.setImage(image);
    }

    /**
     * A shadow under the bar, deeper for higher levels, drawn while shadows are on.
     */
    public void activateShadow(int level) {
        if (MaterialDesign.isShadowsOn()) {
            // The blur radius is 4 + 4·level and the downward offset is level, so level 1 gives
            // radius 8 with offset 1, and level 3 gives radius 16 with offset 3.
            setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.3), 4 + 4 * level, 0, 0, level));
        } else {
            // With shadows off, any effect set by an earlier call is cleared.
            setEffect(null);
        }
    }

    Button getMenuButton() {
        return menuButton;
    }

    void setTitle(String title) {
        titleLabel.setText(title);
    }

    void setColor(MaterialColor color) {
        Color c = Color.web(color.getStandardWebCode());
        // This weights the red, green and blue parts, each in the range 0 to 1, into one
        // brightness value. White gives 1.0, pure red gives 0.299, and yellow (1, 1, 0) gives
        // 0.886.
        double luminance = 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
        // Only a brightness above 0.6 gets dark text. Yellow at 0.886 gets dark text, while red at
        // 0.299 keeps white.
        textColor = luminance > 0.6 ? MaterialColor.material.BLACK_87.getStandardWebCode() : "white";
        setStyle("-fx-background-color: " + color.getStandardWebCode() + ";");
        updateTitle();
    }

    /**
     * A big toolbar is taller and has a bigger title.
     */
    void setBig(boolean big) {
        titleSize = big ? 26 : 20;
        // A big bar has 24 above and below, a normal one has 8; both have 16 at the right and 8 at
        // the left.
        bar.setPadding(big ? new Insets(24, 16, 24, 8) : new Insets(8, 16, 8, 8));
        updateTitle();
    }

    void addActionButton(Node button) {
        actionsBox.getChildren().add(button);
    }

    private void updateTitle() {
        titleLabel.setStyle("-fx-font-size: " + titleSize + "px; -fx-text-fill: " + textColor + ";");
    }
}
