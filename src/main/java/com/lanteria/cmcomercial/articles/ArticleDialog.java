/*
 * Searchable picker dialog that lists the articles of the shared article query in a table, filters
 * them by description as the user types and hands the chosen article to a caller-supplied handler.
 * onCreate builds the table and mirrors the query list into it. Only then does it install the
 * filter, which places a FilteredList and a SortedList between the table's item list and what the
 * table displays. Keys pressed in the search field drive the table selection, and Enter closes the
 * dialog and reports the selection. One instance is kept in a static field and reused, with the
 * handler swapped on each request.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.ObjectEvent;
import com.lanteria.material.components.MaterialStandardDialog;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

import org.velvezo.Focus;
import org.velvezo.StringTrimmer;

public class ArticleDialog extends MaterialStandardDialog
{
	/**
	 * Created on the first request and returned again on every later one.
	 */
	private static ArticleDialog lastOpened;
	private MaterialTextField nombreField;
	
	/**
	 * Handler run on Enter; while it is null, Enter in the search field does nothing.
	 */
	private EventHandler<ActionEvent> evento;
	private SortedList<Article> sortedData;
	
	private MaterialTable<Article> articleTable;
	
	/**
	 * Builds the dialog only the first time. Later calls just replace the Enter handler, so only
	 * the most recent caller receives the selection.
	 */
	public static ArticleDialog getGlobalArticleDialog(EventHandler<ActionEvent> onEnter)
	{
		if(lastOpened == null)
		{
			lastOpened = new ArticleDialog();
		}
		
		lastOpened.setOnEnter(onEnter);
		return lastOpened;
	}
	
	public void setOnEnter(EventHandler<ActionEvent> event)
	{
		evento = event;
	}
	
	
	
	public ArticleDialog()
	{
		setCardPadding(new Insets(24));
		setDialogWidth(650);
	}

	@Override
	public void onPressedKey(KeyEvent event)
	{
		
	}

	@Override
	public void onReleasedKey(KeyEvent event)
	{
		
	}
	
	/**
	 * Needs articleTable and nombreField to exist already, which is why onCreate calls it last.
	 */
	private void setupDescriptionFilter()
	{
	
		
		
		// 1. Wrap the ObservableList in a FilteredList (initially display all data).
		FilteredList<Article> filteredData = new FilteredList<>(articleTable.getItemList(), p -> true);

	
		// 2. Set the filter Predicate whenever the filter changes.
		nombreField.textField().textProperty().addListener(new ChangeListener<String>()
		{

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
			{
				// The predicate is rebuilt on every text change and captures that newValue, so the
				// FilteredList re-evaluates every row against the latest text.
				filteredData.setPredicate(info -> {
					
					
					// If filter text is empty, display all articles.
					if (newValue == null || newValue.trim().isEmpty()) {
						return true;
					}


					// Compare the article description with the trimmed filter text.
					if (info.getDescription().contains(StringTrimmer.trim(newValue)))
					{
						return true; // Filter matches info of Article.
					}
					return false; // Does not match.
				});
			
			}
			
		});
		

		// 3. Wrap the FilteredList in a SortedList. 
		sortedData = new SortedList<>(filteredData);

		// 4. Bind the SortedList comparator to the TableView comparator.
		sortedData.comparatorProperty().bind(articleTable.getTable().comparatorProperty());

		// 5. Add sorted (and filtered) data to the table.
		articleTable.getTable().setItems(sortedData);
		
	}
	@Override
	public void onCreate(Pane pane)
	{
		nombreField = new MaterialTextField("Descripción del producto");
		articleTable = new MaterialTable<Article>()
		{
			@Override
			public void onRowAdded(ListChangeListener.Change c, Object addedObject)
			{
				// Moves the selection only when nothing is selected yet, so Enter has a target
				// once articles arrive without disturbing an existing selection.
				if(getSelectedIndex() == -1)
				{
					selectDown();
				}
			}

			@Override
			public void onRowRemoved(ListChangeListener.Change c, Object removedObject)
			{
				
			}
		};
		articleTable.setBlue();
		
		// The search field keeps focus, so arrow keys are intercepted here and forwarded to the
		// table.
		nombreField.textField().setOnKeyPressed(new EventHandler<KeyEvent>()
		{

			@Override
			public void handle(KeyEvent event)
			{
				if(event.getCode().equals(KeyCode.DOWN))
				{
					event.consume();
					articleTable.selectDown();
				}
				else if(event.getCode().equals(KeyCode.RIGHT))
				{
					// Left and Right are consumed and have no other effect here.
					event.consume();
				}
				else if(event.getCode().equals(KeyCode.LEFT))
				{
					event.consume();
				}
				else if(event.getCode().equals(KeyCode.UP))
				{
					event.consume();
					articleTable.selectUp();
				}
				else if(event.getCode().equals(KeyCode.ENTER))
				{
					if(evento != null)
					{
						Article selected = articleTable.getSelectedItem();
						
						if(selected != null)
						{
							// The selected article reaches the handler wrapped in an ObjectEvent.
							ObjectEvent<Article> oE = new ObjectEvent();
							oE.setObject(selected);
							// The dialog is dismissed before the handler runs, so it is already
							// closing when the handler acts.
							dismiss();
							evento.handle(oE);
						}
						else
						{
							dismiss();
							new MaterialToast("No seleccionaste ningún producto").unhide();
						}
						
					}
				}
				
			}
			
		});
		
		
		
		// The listener is added before the loop below copies the current contents. Items present
		// now come from that loop; later additions and removals come through the listener.
		FirebaseGlobal.getArticleQuery().getQueryList().addListener(new ListChangeListener<Article>()
		{

			@Override
			public void onChanged(Change<? extends Article> c)
			{
				while(c.next())
				{
					if(c.wasAdded())
					{
						for(Article a : c.getAddedSubList())
						{
							articleTable.addItem(a);
						}
					}
					if(c.wasRemoved())
					{
						for(Article a : c.getRemoved())
						{
							articleTable.removeItem(a);
						}
					}
				}
				
			}
		});
		for(Article a : FirebaseGlobal.getArticleQuery().getQueryList())
		{
			articleTable.addItem(a);
		}
		
		MaterialTableColumn idColumn = new MaterialTableColumn("ID");
		idColumn.setMinWidth(70);
		idColumn.setCellValueFactory(new PropertyValueFactory("id"));
		MaterialTableColumn descripcionColumn = new MaterialTableColumn("Descripción");
		descripcionColumn.setMinWidth(370);
		descripcionColumn.setCellValueFactory(new PropertyValueFactory("description"));
		MaterialTableColumn precioColumn = new MaterialTableColumn("Precio");
		precioColumn.setMinWidth(100);
		precioColumn.setCellValueFactory(new PropertyValueFactory("precio"));
		precioColumn.setCellFactory(column -> {
            return new TableCell<Article,Double>() {

                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);

                    // Empty or null cells get no text, since cells are reused as rows scroll or
                    // the filter changes.
                    if (item == null || empty) {
                        setText(null);
                    } else
                    {
                    
                	    setStyle("-fx-text-fill: "+MaterialColor.material.INDIGO.getStandardWebCode() + "; -fx-font-size:15px;");
                    	setText(Focus.moneda.format(item));
                    }
                }
            };
        });
		
		articleTable.getTable().getColumns().addAll(idColumn,descripcionColumn,precioColumn);
		pane.getChildren().addAll(nombreField,articleTable);
		setupDescriptionFilter();
		
	}
	
	

	@Override
	public void onDialogShown()
	{
		// Focus goes to the search field so typing and arrow keys work as soon as the dialog
		// opens.
		nombreField.requestFocus();
		
	}

	@Override
	public void onDialogHidden()
	{
		
	}

	@Override
	public void onDialogKeyReleased(KeyEvent event)
	{
		
	}

	@Override
	public void onDialogKeyPressed(KeyEvent event)
	{
		
	}

}
