/*
 * Tab pane titled "Metas semanales" with one "Metas" tab. The tab shows a live list of Meta
 * records from the Firebase "metas" node, plus a floating add button that opens NewMetaDialog. A
 * FirebaseQuery passes inserted records to the table and matches removed ones by key to drop their
 * rows. Each row shows the time since the record's timestamp, its message and a delete button that
 * deletes the record in Firebase.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;

public class MetasTabPane extends MaterialTabPane
{
    @Override
    public void onPaneShown()
    {

    }

    private MaterialFloatingButton addButton;
    /**
     * Created once on first call and reused, so the click handler is attached only once.
     */
    public MaterialFloatingButton getAddButton()
    {
        if(addButton == null)
        {
            addButton = new MaterialFloatingButton("ic_plus");
            addButton.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent event)
                {
                    // Each click opens a new dialog instance.
                    NewMetaDialog d = new NewMetaDialog();
                    d.unhide();
                }
            });
        }
        return addButton;
    }



    public MetasTabPane()
    {
        setTitle("Metas semanales");
        setIcon("/ic_meta.png");

        BorderPane pane = new BorderPane();

        HBox fBox = new HBox(getAddButton());
        fBox.setPadding(new Insets(16));
        fBox.setAlignment(Pos.CENTER_RIGHT);
        pane.setBottom(fBox);

        MaterialDesignTable<Meta> metasTable = new MaterialDesignTable<Meta>()
        {
            @Override
            public Property[] getObservedProperties(Meta t) {return null;}

            @Override
            public Node getLayout()
            {
                // The ids set here are the ones fillGraphic looks up, so they must stay in step
                // with the lookup strings.
                MaterialDisplayText mensaje = new MaterialDisplayText("");
                mensaje.setId("mensaje_text");

                MaterialDisplayText cuerpo = new MaterialDisplayText("");
                cuerpo.setId("cuerpo");
                cuerpo.setFontSize(16);
                cuerpo.setColorCode(MaterialColor.material.BLACK_87);

                MaterialIconButton deleteButton = new MaterialIconButton("ic_delete");
                deleteButton.setId("delete");

                // Takes all spare width, pushing the delete button to the row's right edge.
                HBox spanBox = new HBox();
                HBox.setHgrow(spanBox, Priority.ALWAYS);

                deleteButton.setColorCode(MaterialColor.material.RED);

                return new HBox(new VBox(mensaje, cuerpo), spanBox, deleteButton);
            }

            @Override
            public void fillGraphic(Node graphic, Meta value)
            {
                // Finds the row's nodes by the ids set in getLayout; a missing id makes lookup
                // return null and the cast call throws.
                MaterialDisplayText mensajeText = (MaterialDisplayText)graphic.lookup("#mensaje_text");
                // The heading is the time elapsed since the record's timestamp, not the message
                // itself.
                mensajeText.setText(Dates.timeAgo(value.getLongTimeStamp()));

                ((MaterialDisplayText)graphic.lookup("#cuerpo")).setText(value.getMensaje());

                ((MaterialIconButton)graphic.lookup("#delete")).setOnAction(new EventHandler<ActionEvent>()
                    {
                    @Override
                    public void handle(ActionEvent event)
                    {
                        // Only deletes the remote record; the row goes away through the query's
                        // removal callback.
                        value.deleteInFirebase();
                    }
                });
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject)
            {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject)
            {

            }
        };

        metasTable.getTable().setPrefHeight(1100);

        pane.setCenter(metasTable);


        FirebaseQuery<Meta> query = new FirebaseQuery<Meta>(Meta.class)
        {
            @Override
            public DatabaseReference getFirebaseReference()
            {
                return Firebase.getReference("metas");
            }

            @Override
            public void onItemsRemoved(ArrayList<Meta> list)
            {
                // For each removed record, scans the table for the first row with the same key and
                // removes it. The break ends the scan right after the removal, so iteration does
                // not go on over the changed list. A ConcurrentModificationException silently ends
                // handling of the whole batch.
                try
                {
                    for(Meta m : list)
                    {
                        for(Meta mm : metasTable.getItemList())
                            if(m.getKey().equals(mm.getKey()))
                            {
                                metasTable.removeItem(mm);
                                break;
                            }
                    }
                }
                catch(ConcurrentModificationException e) {}
            }

            @Override
            public void onItemsInserted(ArrayList<Meta> list)
            {
                // Inserted records are appended to the table as they arrive.
                metasTable.addItems(list);
            }

            @Override
            public Query getQueryFilters() { return null; }
        };
        // Starts listening only after the table exists, since both callbacks write to metasTable.
        query.query();

        // The table pane with its bottom add button becomes the single "Metas" tab.
        addTab("Metas", pane);
    }
}
