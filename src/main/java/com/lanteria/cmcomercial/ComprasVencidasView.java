/*
 * Counts received, unpaid and uncancelled purchases in seven buckets, by how far their due date is
 * from today. Each bucket is its own observable list, kept in sync with the shared purchase query
 * through a filter. Each label shows its list's size and opens the list in a dialog when clicked.
 * In the filters, a negative getDifference counts as days overdue, zero as due today, and a
 * positive value as days left.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ItemComparator;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class ComprasVencidasView extends BorderPane {

	public ComprasVencidasView() {
		setPadding(new Insets(16));

		MaterialDisplayText resCompras = new MaterialDisplayText("Resumen de compras");
		setTop(resCompras);

		resCompras.setColorCode(MaterialColor.material.BLACK_87);
		resCompras.setFontWeight(FontWeight.MEDIUM);
		resCompras.setFontSize(17);

		setTop(resCompras);

		VBox center = new VBox();
		center.getStyleClass().add("material-nice-card");
		center.setPadding(new Insets(12));
		// The 10000000 upper bound leaves the oldest and the furthest buckets open-ended. Starting
		// at 31 and 16 places those buckets right after the 30-day and 15-day ones, so no day
		// count falls in two buckets.
		center.getChildren().add(
				getNewDisplayText("Vencidas hace más de 30 días", MaterialColor.material.RED, getComprasVencidas(31, 10000000)));
		center.getChildren().add(
				getNewDisplayText("Vencidas en los últimos 30 días", MaterialColor.material.RED, getComprasVencidas(1, 30)));
		center.getChildren()
		.add(getNewDisplayText("Vencen hoy", MaterialColor.material.BLACK_87, getVencenHoy()));
		center.getChildren().add(
				getNewDisplayText("Vencen en 1 a 5 días", MaterialColor.material.ORANGE, getComprasPorVencer(1, 5)));
		center.getChildren().add(
				getNewDisplayText("Vencen en 6 a 10 días", MaterialColor.material.INDIGO, getComprasPorVencer(6, 10)));
		center.getChildren().add(
				getNewDisplayText("Vencen en 11 a 15 días", MaterialColor.material.INDIGO, getComprasPorVencer(11, 15)));
		center.getChildren().add(
				getNewDisplayText("Vencen en más de 15 días", MaterialColor.material.INDIGO, getComprasPorVencer(16, 10000000)));
		setCenter(center);
	}

	private MaterialDisplayText getNewDisplayText(String text, MaterialColor color, ObservableList<Compra> lista) {
		// The text is the list's current size followed by the lowercased caption; for example, 3
		// purchases give "3 vencen hoy". The same string is rebuilt on change and on click.
		MaterialDisplayText te = new MaterialDisplayText(lista.size() + " " + text.toLowerCase());
		lista.addListener(new ListChangeListener<Compra>() {

			@Override
			public void onChanged(Change<? extends Compra> c) {
				// Advances to the first change step. If that step added or removed items, the
				// label text is set on the JavaFX application thread through Platform.runLater.
				if (c.next())
					if (c.wasAdded() || c.wasRemoved())
						Platform.runLater(new Runnable() {

							@Override
							public void run() {
								te.setText(lista.size() + " " + text.toLowerCase());
							}
						});

			}
		});
		te.getStyleClass().add("material-text-hover-selection");
		te.setPadding(new Insets(2));
		te.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				// The dialog is given the same list object the label watches, titled with the
				// count at click time.
				new CompraListDialog(lista.size() + " " + text.toLowerCase(), lista).unhide();
			}
		});
		te.setFontSize(16);
		te.setColorCode(color);
		return te;
	}

	private ObservableList<Compra> getVencenHoy() {
		ObservableList<Compra> list = FXCollections.observableArrayList();
		FirebaseGlobal.getCompraMultipleQuery().bindConditionalObservableList(list, new ItemComparator<Compra>() {
			
			@Override
			public boolean includeItem(Compra item) {
				Compra venta = (Compra) item;

				// Only purchases with a "recibida" status change and no "pagada" or "cancelada"
				// one pass. The other two filters use the same gate.
				if (venta.getStatusChange("pagada") != null
						|| venta.getStatusChange("recibida") == null
						|| venta.getStatusChange("cancelada") != null)
					return false;
				return item.getDifference() == 0;
			}
		});
		return list;
	}
	
	private ObservableList<Compra> getComprasPorVencer(int diasUno, int diasDos) {
		ObservableList<Compra> list = FXCollections.observableArrayList();
		FirebaseGlobal.getCompraMultipleQuery().bindConditionalObservableList(list, new ItemComparator<Compra>() {
			@Override
			public boolean includeItem(Compra item) {
				Compra venta = (Compra) item;

				if (venta.getStatusChange("pagada") != null
						|| venta.getStatusChange("recibida") == null
						|| venta.getStatusChange("cancelada") != null)
					return false;
				// A positive difference counts the days still left. With diasUno 6 and diasDos 10,
				// a difference of 7 passes and 11 fails; zero and negative values belong to other
				// buckets.
				int res = item.getDifference();
				if (res > 0) {
					int diff = Math.abs(res);

					return diff >= diasUno && diff <= diasDos;
				} else if (res < 0)
					return false;
				else
					return false;
			}
		});
		return list;
	}

	private ObservableList<Compra> getComprasVencidas(int diasUno, int diasDos) {
		ObservableList<Compra> list = FXCollections.observableArrayList();
		FirebaseGlobal.getCompraMultipleQuery().bindConditionalObservableList(list, new ItemComparator<Compra>() {
			@Override
			public boolean includeItem(Compra item) {
				Compra venta = (Compra) item;

				if (venta.getStatusChange("pagada") != null
						|| venta.getStatusChange("recibida") == null
						|| venta.getStatusChange("cancelada") != null)
					return false;
				// Liquidated purchases are dropped only from the overdue buckets, not from the
				// due-today or upcoming ones.
				if (venta.isLiquidada())
					return false;
				int res = item.getDifference();
				if (res > 0)
					return false;
				else if (res < 0) {
					// The overdue day count is the magnitude of a negative difference. For
					// example, −3 gives 3, which falls in the 1–30 bucket and not in the
					// 31-and-over one.
					int diff = Math.abs(res);

					return diff >= diasUno && diff <= diasDos;
				} else
					return false;
			}
		});
		return list;
	}
}
