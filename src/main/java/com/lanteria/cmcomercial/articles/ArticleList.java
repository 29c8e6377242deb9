/*
 * Table of articles fed by its own ArticleQuery, built from the Firebase query passed to the
 * constructor. The constructor sets up four styled columns and then starts the query. The query's
 * insert and remove callbacks add rows and remove matching rows by key, while change notifications
 * are not applied. A right-click on a row opens a menu to add a comment, edit availability or
 * delete the article in Firebase.
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.database.Query;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.velvezo.Focus;

public class ArticleList extends MaterialTable<Article>	
{
	

	private MaterialTableColumn idCol;
	private MaterialTableColumn descripcionCol;
	private MaterialTableColumn precioCol;
	private MaterialTableColumn costoCol;
	/**
	 * Filter handed to the ArticleQuery; it is stored in the constructor before initData reads it.
	 */
	private Query filter;

	private ArticleQuery query;

	
	@Override
	public void onItemClicked(Article e, MouseEvent event)
	{
		
		// Only a secondary-button click on an actual row opens the menu; other clicks do nothing
		// here.
		if(e != null && event.getButton().equals(MouseButton.SECONDARY))
		{
			MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(),event.getScreenY());
			MaterialDropdownMenuItem comment = new MaterialDropdownMenuItem("Agregar comentario","ic_plus_box",true)
			{
				@Override
				public void onItemClick()
				{
					new NewCommentDialog(e).unhide();
					
				}
			};
			MaterialDropdownMenuItem status = new MaterialDropdownMenuItem("Disponibilidad","ic_edit",true)
			{
				@Override
				public void onItemClick()
				{
					new ArticleStatusDialog(e).unhide();
					
				}
			};
			MaterialDropdownMenuItem remove = new MaterialDropdownMenuItem("Eliminar","ic_delete",true)
			{
				@Override
				public void onItemClick()
				{
					// The row is not removed here. It leaves this table only when the query
					// reports the removal through onItemsRemoved.
					e.deleteInFirebase();
					
				}
			};
			
			menu.addItem(comment);
			menu.addItem(status);
			menu.addItem(remove);
			menu.unhide();
		}
		
	}
	
	@Override
	public void onRowAdded(ListChangeListener.Change c, Object addedObject)
	{
		
	}

	@Override
	public void onRowRemoved(ListChangeListener.Change c, Object removedObject)
	{
		
	}

	public ArticleList(Query filter)
	{
		setCardSpaced();
		this.filter = filter;
		
		idCol = new MaterialTableColumn("ID");
		idCol.setMinWidth(60);
		idCol.setCellValueFactory(new PropertyValueFactory("id"));
		descripcionCol = new MaterialTableColumn("Descripción");
		descripcionCol.setMinWidth(400);
		descripcionCol.setCellValueFactory(new PropertyValueFactory("description"));
		
		
		
		precioCol = new MaterialTableColumn("Precio");
		precioCol.setMinWidth(120);
		precioCol.setCellValueFactory(new PropertyValueFactory("precio"));
		// Column headed "Unidad", filled from the article's tipoUnidad property.
		costoCol = new MaterialTableColumn("Unidad");
		costoCol.setMinWidth(100);
		costoCol.setCellValueFactory(new PropertyValueFactory("tipoUnidad"));
		

		idCol.setCellFactory(column -> {
			return new TableCell<Article, String>()
			{

				@Override
				protected void updateItem(String item, boolean empty)
				{
					super.updateItem(item, empty);

					if (item == null || empty)
					{
						setText(null);
					} 
					else
					{

						setStyle("-fx-text-fill: "+MaterialColor.material.INDIGO.getStandardWebCode() + "; -fx-font-size:15px;");
						setText(item);
					}
				}
			};
		});
		
		
		descripcionCol.setCellFactory(column -> {
			return new TableCell<Article, String>()
			{

				@Override
				protected void updateItem(String item, boolean empty)
				{
					super.updateItem(item, empty);

					if (item == null || empty)
					{
						setText(null);
					} 
					else
					{

						setStyle("-fx-font-size:17px;");
						setText(item);
					}
				}
			};
		});
		
		costoCol.setCellFactory(column -> {
			return new TableCell<Article, String>()
			{

				@Override
				protected void updateItem(String item, boolean empty)
				{
					super.updateItem(item, empty);

					if (item == null || empty)
					{
						setText(null);
					} 
					else
					{

						setStyle("-fx-text-fill: "+MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:16px;");
						setText(item);
					}
				}
			};
		});
		
		precioCol.setCellFactory(column -> {
			return new TableCell<Article, Double>()
			{

				@Override
				protected void updateItem(Double item, boolean empty)
				{
					super.updateItem(item, empty);

					if (item == null || empty)
					{
						setText(null);
					} 
					else
					{

						setStyle("-fx-text-fill: "+MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:16px;");
						setText(Focus.moneda.format(item));
					}
				}
			};
		});

		// Columns appear in the order ID, Descripción, Unidad, Precio, independent of the order
		// they were built in.
		getTable().getColumns().addAll(idCol, descripcionCol,costoCol, precioCol);
		
		// Runs last, so the filter is set and the columns exist before any rows arrive.
		initData();
	
	}
	/**
	 * Assigned by the constructor through initData, so it is non-null for any constructed list.
	 */
	public ArticleQuery getArticleQuery()
	{
		return query;
	}
	
	private void initData()
	{
		query = new ArticleQuery(filter)
		{
			
			@Override
			public void onItemsInserted(ArrayList<Article> list)
			{
				
				for (int i = 0; i < list.size(); i++)
				{
					ArticleList.this.addItem(list.get(i));
				}
				
			}
			
			@Override
			public void onItemsRemoved(ArrayList<Article> list)
			{
				for (Article a : list)
				{
					// Rows are matched by key, not identity. A removed article therefore takes out
					// the shown row with the same key even when it is a different object.
					for(int i = 0; i < ArticleList.this.getItemList().size();i++)
					{
						if(a.getKey().equals(ArticleList.this.getItemList().get(i).getKey()))
						{
							ArticleList.this.removeItem(ArticleList.this.getItemList().get(i));
							// Stops after the first match, so one removed article removes at most
							// one row and the loop does not keep indexing a list that has just
							// shrunk.
							break;
						}
					}
				}
				
			}

			// Changes to an existing article are not applied, so its row keeps the values it had
			// when it was inserted.
			@Override
			public void onItemChanged(Article item)
			{
				
			}
		};
		
		// Starts delivery; from here on, onItemsInserted and onItemsRemoved feed the table.
		query.query();
	}
	
}
