/*
 * Shows a purchase's current stage as one icon-and-label row, and on an icon click a dropdown of
 * the stages that have been recorded. setCompra stores the Compra, listens to its status-change
 * list and calls loadLayout. loadLayout runs on the JavaFX thread, picks the latest stage and
 * wires the icon button. The setX helpers fill a row from the stored compra, and getNew builds a
 * fresh row per stage for the menu. In simple mode the labels carry the stage name; otherwise they
 * carry the time elapsed since the stage.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

import org.velvezo.Dates;

public class CompraStatusBox extends HBox
{
	/**
	 * When true, rows show a fixed stage word instead of the Dates.timeAgo elapsed-time text; it
	 * is set only by the constructors.
	 */
	private boolean simple;
	/**
	 * Null until setCompra runs; every setX helper and loadLayout read it, so none of them may run
	 * before then.
	 */
	private Compra compra;
	
	/**
	 * The single row kept in the box; loadLayout rewrites this row in place rather than replacing
	 * it.
	 */
	private StatusRow mainRow;
	
	public CompraStatusBox()
	{
		this(false);
	}
	
	public CompraStatusBox(boolean simple)
	{
		this.simple = simple;
		init();
	}
	
	private void init()
	{
		mainRow = new StatusRow();
		
		getChildren().add(mainRow);
	}
	
	/**
	 * The compra must be non-null, since its status-change property is read at once. Any later
	 * change to that list re-runs loadLayout, so the row follows new stages without another call.
	 */
	public void setCompra(Compra compra)
	{
		this.compra = compra;
		
		compra.statusChangesProperty().addListener(new ChangeListener<ArrayList<StatusChange>>()
		{
			@Override
			public void changed(ObservableValue<? extends ArrayList<StatusChange>> observable, ArrayList<StatusChange> oldValue, ArrayList<StatusChange> newValue)
			{
				loadLayout();
			}
		});
		
		setAlignment(Pos.CENTER_LEFT);
				
		loadLayout();
	}
	
	/**
	 * Builds a separate row for one stage so the dropdown items leave mainRow untouched. A stage
	 * with no recorded change makes the matching setX throw NullPointerException when it reads
	 * that change, and the menu code relies on this to drop the stage. An unlisted label yields a
	 * blank row.
	 */
	private StatusRow getNew(String labelNew)
	{
		StatusRow row = new StatusRow();
		
		switch(labelNew)
		{
		case "autorizada":
			setAutorizado(row);
			break;
			
		case "levantada":
			setLevantado(row);
			break;
			
		case "recibida":
			setRecibido(row);
			break;
			
		case "pagada":
			setPagado(row);
			break;
			
		case "procesada":
			setProcesado(row);
			break;
			
		case "cancelada":
			setCancelado(row);
			break;
		}
		
		return row;
	}
		
	/**
	 * Creation is read from the compra's own timestamp, hour and date rather than from a status
	 * change, so this stage can always be filled.
	 */
	private void setLevantado(StatusRow mainRow)
	{
		mainRow.setIcon("/ic_creada.png", new MaterialColor("#FF8A65"));
		mainRow.setIconTooltip("Fecha de creación");
		
		if(!simple)
		{
			mainRow.setLabel(Dates.timeAgo(compra.getLongTimeStamp()));
		}
		
		else
		{
			mainRow.setLabel("Levantada");
		}
		
		// The tooltip is the trimmed hour, a line break, then the full Spanish date; the other
		// helpers use the same layout.
		mainRow.setLabelTooltip(compra.getHour().getAndroidLikeFormat().trim() + "\n" + compra.getDate().getFullSpanishDate());
	}
	
	/**
	 * Like the other status helpers, this reads getStatusChange("procesada") with no null check,
	 * so callers must already know the change exists.
	 */
	private void setProcesado(StatusRow mainRow)
	{
		mainRow.setIcon("/ic_sent.png", new MaterialColor("#FF5722"));
		mainRow.setIconTooltip("Fecha de solicitud");
				
		if(!simple)
		{
			mainRow.setLabel(Dates.timeAgo(compra.getStatusChange("procesada").getLongTimeStamp()));
		}
		
		else
		{
			mainRow.setLabel("Procesada");
		}
		
		mainRow.setLabelTooltip(compra.getStatusChange("procesada").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("procesada").getDate().getFullSpanishDate());
	}
	
	private void setAutorizado(StatusRow mainRow)
	{
		mainRow.setIcon("/verified.png", new MaterialColor("#F4511E"));
		mainRow.setIconTooltip("Fecha de autorización");
		
		if(!simple)
		{
			mainRow.setLabel(Dates.timeAgo(compra.getStatusChange("autorizada").getLongTimeStamp()));
		}
		
		else
		{
			mainRow.setLabel("Autorizada");
		}
		
		mainRow.setLabelTooltip(compra.getStatusChange("autorizada").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("autorizada").getDate().getFullSpanishDate());
	}
	
	private void setRecibido(StatusRow mainRow)
	{
		mainRow.setIcon("/ic_received.png", MaterialColor.material.GREEN);
		mainRow.setIconTooltip("Fecha de ingreso");
		
		if(!simple)
		{
			mainRow.setLabel(Dates.timeAgo(compra.getStatusChange("recibida").getLongTimeStamp()));
		}
		
		else
		{
			mainRow.setLabel("Ingresada");	
		}
		
		mainRow.setLabelTooltip(compra.getStatusChange("recibida").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("recibida").getDate().getFullSpanishDate());
	}
	
	private void setCancelado(StatusRow mainRow)
	{
		mainRow.setIcon("/ic_backspace_white_48dp.png", MaterialColor.material.RED);
		mainRow.setIconTooltip("Fecha de cancelación");
		
		if(!simple)
		{
			mainRow.setLabel(Dates.timeAgo(compra.getStatusChange("cancelada").getLongTimeStamp()));
		}
		
		else
		{
			mainRow.setLabel("Cancelada");	
		}
		
		mainRow.setLabelTooltip(compra.getStatusChange("cancelada").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("cancelada").getDate().getFullSpanishDate());
	}
	
	
	private void setPagado(StatusRow mainRow)
	{
		mainRow.setIcon("/ic_total.png", MaterialColor.material.GREEN);
		mainRow.setIconTooltip("Fecha de liquidación");
		
		if(!simple)
		{
			mainRow.setLabel(Dates.timeAgo(compra.getStatusChange("pagada").getLongTimeStamp()));
		}
		
		else
		{
			mainRow.setLabel("Liquidada");
		}
		
		mainRow.setLabelTooltip(compra.getStatusChange("pagada").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("pagada").getDate().getFullSpanishDate());
	}
	
	private void loadLayout()
	{
		// Deferred with Platform.runLater so the row and its button are changed on the JavaFX
		// application thread, whichever thread fired the status-change listener.
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Checks run from the furthest stage back, so the first recorded stage wins. A
				// compra with both "autorizada" and "recibida" changes shows recibida, and a
				// cancellation overrides everything. With no changes recorded it falls back to the
				// creation stage.
				if(compra.getStatusChange("cancelada") != null)
				{
					setCancelado(mainRow);
				}
				
				else if(compra.getStatusChange("pagada") != null)
				{
					setPagado(mainRow);
				}
				
				else if(compra.getStatusChange("recibida") != null)
				{
					setRecibido(mainRow);
				}
				
				else if(compra.getStatusChange("procesada") != null)
				{
					setProcesado(mainRow);
				}
				
				else if(compra.getStatusChange("autorizada") != null)
				{
					setAutorizado(mainRow);
				}
				
				else
				{
					setLevantado(mainRow);
				}
				
				// setOnAction replaces the previous handler on every reload. The menu is rebuilt
				// on each click, so it reflects the stages recorded at that moment.
				mainRow.getIconButton().setOnAction(new EventHandler<ActionEvent>()
				{
					@Override
					public void handle(ActionEvent event)
					{
						MaterialDropdownMenu menu = new MaterialDropdownMenu(mainRow.getIconButton());
						
						// Each stage is tried in its own block. A missing stage, signalled by the
						// NullPointerException from getNew, skips only that item, and the
						// remaining stages still appear in chronological order.
						try
						{
							menu.addNodeAsItem(getNew("levantada"));
						}
						
						catch(NullPointerException e)
						{ }
						
						try
						{
							menu.addNodeAsItem(getNew("autorizada"));
						}
						
						catch(NullPointerException e)
						{ }
						
						try
						{
							menu.addNodeAsItem(getNew("procesada"));
						}
						
						catch(NullPointerException e)
						{ }
						
						try
						{
							menu.addNodeAsItem(getNew("recibida"));
						}
						
						catch(NullPointerException e)
						{ }
						
						try
						{
							menu.addNodeAsItem(getNew("pagada"));
						}
						
						catch(NullPointerException e)
						{ }
						
						try
						{
							menu.addNodeAsItem(getNew("cancelada"));
						}
						
						catch(NullPointerException e)
						{ }
						
						menu.unhide();
					}
				});
			}
		});
	}
	
	/**
	 * Same as the simple-mode constructor followed by setCompra, so the row is filled immediately.
	 */
	public CompraStatusBox(boolean simple, Compra compra)
	{
		this.simple = simple;
		init();
				
		setCompra(compra);
	}
}
