package com.lanteria.cmcomercial;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleListPane;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Window;

/**
 * The steps a user takes on the Artículos screen: its tabs, the article cards, the menus and
 * dialogs they open.
 */
public final class ArticleScreen {

    private ArticleScreen() {
    }

    /**
     * Opens Artículos from the drawer and gives its tab pane.
     */
    public static MaterialTabPane open() {
        return (MaterialTabPane) App.openPane("Artículos");
    }

    /**
     * Opens Artículos on its Inventario tab and waits until its grid shows.
     */
    public static ArticleListPane inventario() {
        ArticleListPane list = tab(open(), 0, ArticleListPane.class);
        // The grid is found from the tab's content. The wait covers the tab switch before the grid
        // becomes visible.
        Fx.waitFor("the article grid", 30000, () -> grid(list).isVisible());
        return list;
    }

    public static ArticleGrid grid(ArticleListPane list) {
        return App.findAll(list, ArticleGrid.class).get(0);
    }

    /**
     * Selects the tab at that position and gives the first node of that type it shows.
     */
    public static <T> T tab(MaterialTabPane pane, int index, Class<T> type) {
        return Fx.call(() -> {
            pane.getTabs().getTabAt(index).select();
            return App.findAll(pane, type).get(0);
        });
    }

    /**
     * Types in "Buscar artículo" and presses Enter.
     */
    public static void search(ArticleListPane list, String text) {
        Fx.run(() -> {
            MaterialTextField field = field(list, "Buscar artículo");
            field.setText(text);
            // Setting the text alone does not search. The ActionEvent on the inner field acts as
            // the Enter key.
            field.textField().fireEvent(new javafx.event.ActionEvent());
        });
    }

    public static MaterialTextField field(Node root, String caption) {
        // The caption must match exactly. The first match wins, and a missing field fails the test
        // with an AssertionError.
        return App.findAll(root, MaterialTextField.class).stream().filter(field -> caption.equals(field.getLabel().getText()))
                .findFirst().orElseThrow(() -> new AssertionError("No field " + caption));
    }

    @SuppressWarnings("unchecked")
    public static <T> MaterialFullSelector<T> selector(Node root, String caption) {
        // A selector matches when any label inside it has exactly this text.
        return App.findAll(root, MaterialFullSelector.class).stream()
                .filter(selector -> App.findAll(selector, Labeled.class).stream().anyMatch(label -> caption.equals(label.getText())))
                .findFirst().orElseThrow(() -> new AssertionError("No selector " + caption));
    }

    /**
     * The card the grid shows for the article, once laid out.
     */
    public static Pane card(ArticleListPane list, Article article) {
        Pane[] card = new Pane[1];
        Fx.waitFor("the card of " + article.getDescription(), 30000, () -> {
            // CSS and layout are applied first, so the grid has built and placed cards for its
            // current items before the search.
            list.applyCss();
            list.layout();
            for (Pane pane : App.findAll(grid(list), Pane.class)) {
                // Matching uses identity, so the article must be the program's own object. A card
                // with no parent is ignored even if it still holds that article.
                if (pane.getStyleClass().contains("cm-article-grid-item") && pane.getUserData() == article
                        && pane.getParent() != null) {
                    card[0] = pane;
                    return true;
                }
            }
            return false;
        });
        return card[0];
    }

    /**
     * The content of the showing window (menu, dialog) that holds this text.
     */
    public static Parent window(String text) {
        Parent[] found = new Parent[1];
        Fx.waitFor("a window with " + text, 30000, () -> {
            // The window list is copied because windows may open or close while it is being
            // scanned.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.isShowing() && window.getScene() != null && holds(window.getScene().getRoot(), text)) {
                    found[0] = window.getScene().getRoot();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * The field with this caption in a showing menu or dialog.
     */
    public static MaterialTextField menuField(String caption) {
        Fx.waitFor("a field " + caption, 30000, () -> shownField(caption) != null);
        return Fx.call(() -> shownField(caption));
    }

    /**
     * The field with this caption in a showing menu or dialog, or null; on the JavaFX thread.
     */
    public static MaterialTextField shownField(String caption) {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null) {
                for (MaterialTextField field : App.findAll(window.getScene().getRoot(), MaterialTextField.class)) {
                    // Fields in the main window are excluded, so only a menu or dialog field is
                    // returned even when the main screen has the same caption.
                    if (caption.equals(field.getLabel().getText()) && field.getScene().getWindow() != App.find(Node.class).getScene().getWindow()) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    private static boolean holds(Node node, String text) {
        List<Node> nodes = new ArrayList<>();
        nodes.addAll(App.findAll(node, Labeled.class));
        nodes.addAll(App.findAll(node, Text.class));
        // This is exact equality, not a substring match.
        return nodes.stream().anyMatch(n -> text.equals(n instanceof Labeled ? ((Labeled) n).getText() : ((Text) n).getText()));
    }

    /**
     * Clicks the menu entry (or button) with this text in the showing window that holds it.
     */
    public static void choose(String text) {
        // Waiting first matters, because clickNow fails at once if no showing window holds the
        // text yet.
        window(text);
        Fx.run(() -> clickNow(text));
    }

    /**
     * As choose, on the JavaFX thread, in a window already showing.
     */
    public static void clickNow(String text) {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null) {
                for (Labeled labeled : App.findAll(window.getScene().getRoot(), Labeled.class)) {
                    if (text.equals(labeled.getText())) {
                        // A button is both clicked and fired, so handlers on either path run.
                        if (labeled instanceof Button) {
                            App.click(labeled);
                            ((Button) labeled).fire();
                        } else {
                            // Any other label passes the click to its parent, the node that holds
                            // the menu entry.
                            App.click(labeled.getParent());
                        }
                        return;
                    }
                }
            }
        }
        // Windows are searched in getWindows order, and the first matching label wins.
        throw new AssertionError("Nothing to click with " + text);
    }

    /**
     * The button whose tooltip has this text.
     */
    public static Button tooltipped(Node root, String text) {
        return App.findAll(root, Button.class).stream().filter(button -> {
            // Tooltip.install keeps the tooltip in the node's properties under this key, so only
            // buttons with an installed tooltip match.
            Object tooltip = button.getProperties().get("javafx.scene.control.Tooltip");
            return tooltip instanceof javafx.scene.control.Tooltip && text.equals(((javafx.scene.control.Tooltip) tooltip).getText());
        }).findFirst().orElseThrow(() -> new AssertionError("No button with tooltip " + text));
    }

    /**
     * Opens "Acciones" and picks the mode with this text.
     */
    public static void mode(ArticleListPane list, String text) {
        Fx.run(() -> App.button(list, "Acciones").fire());
        choose(text);
    }

    /**
     * The text of the PDF attached to the first message the mail server receives for that
     * address.
     */
    public static String mailedPdf(String to) throws Exception {
        // The mail folder is data/mail next to the file named by jdk.net.hosts.file; for /x/hosts
        // that is /x/data/mail. If the property is unset, Paths.get throws.
        Path mail = Paths.get(System.getProperty("jdk.net.hosts.file")).getParent().resolve("data").resolve("mail");
        Path[] received = new Path[1];
        Fx.waitFor("the mail to " + to, 90000, () -> {
            try (Stream<Path> files = Files.list(mail)) {
                // The address may appear anywhere in the raw .eml text, not only in To:. The first
                // file found wins, in directory listing order.
                received[0] = files.filter(file -> file.toString().endsWith(".eml") && contains(file, to)).findFirst().orElse(null);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            return received[0] != null;
        });
        MimeMessage message;
        try (InputStream in = Files.newInputStream(received[0])) {
            // The empty Session is used only to parse the file. Nothing connects.
            message = new MimeMessage(Session.getInstance(new Properties()), in);
        }
        // The message must be multipart, or this cast throws ClassCastException.
        Multipart parts = (Multipart) message.getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            BodyPart part = parts.getBodyPart(i);
            if (part.getFileName() != null && part.getFileName().endsWith(".pdf")) {
                return pdfText(part.getInputStream());
            }
        }
        throw new AssertionError("No PDF in the mail to " + to);
    }

    /**
     * The text of a PDF.
     */
    public static String pdfText(InputStream in) throws Exception {
        PdfReader reader = new PdfReader(in);
        StringBuilder text = new StringBuilder();
        // PDF pages are numbered from 1, so the loop includes getNumberOfPages().
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    private static boolean contains(Path file, String text) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(text);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
