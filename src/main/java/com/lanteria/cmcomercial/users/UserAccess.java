/*
 * Builds a fixed tree of permission nodes in public static fields. Each node has a Spanish
 * description for display and its own path segment. The static initializer creates every node and
 * links children with addChild, which both lists the child and sets its parent, so getPath can
 * join segments from the root down, such as "ventas/abono" for VENTAS_ABONO. PARENT_ARRAY lists
 * the top-level nodes in a fixed order. The nested Functions class lazily wraps selected paths in
 * AppFunction objects. Several nodes share a segment such as "access" and are told apart only by
 * their parent.
 */
package com.lanteria.cmcomercial.users;

import com.google.firebase.database.Exclude;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UserAccess {

	/**
	 * Each constant is one permission node, declared here without a value and filled exactly once
	 * by the static block below.
	 */
	public static UserAccess POS;
	public static UserAccess POS_ACCESS;

	public static UserAccess USER;
	public static UserAccess USER_ACCESS;
	public static UserAccess USER_DELETE;
	public static UserAccess USER_NEW;
	
	public static UserAccess REPORTS;
	
	public static UserAccess OVERVIEW;
	public static UserAccess OVERVIEW_VENTAS;
	public static UserAccess OVERVIEW_ARTICULOS;
	public static UserAccess OVERVIEW_VENTAS_VENCIDAS;
	public static UserAccess OVERVIEW_VENTAS_RETRASADAS;
	
	public static UserAccess ACCESS;
	
	public static UserAccess ARTICLE;
	public static UserAccess ARTICLE_REPORT;
	public static UserAccess ARTICLE_COTIZAR;
	public static UserAccess ARTICLE_TOTALES;
	public static UserAccess ARTICLE_ACCESS;
	public static UserAccess ARTICLE_EXISTENCIAS;
	public static UserAccess ARTICLE_DELETE;
	public static UserAccess ARTICLE_EDITION;
	public static UserAccess ARTICLE_PERCENTAGE;
	public static UserAccess ARTICLE_NEW;
	
	public static UserAccess METAS;
	public static UserAccess CAJA;
	
	public static UserAccess VENTAS;
	public static UserAccess COMPRAS;
	public static UserAccess CLIENTES;
	public static UserAccess FACTURAS;
	public static UserAccess BANCOS;
	public static UserAccess PROVEEDORES;
	public static UserAccess SETTINGS;
	
	public static UserAccess UPDATE;
	public static UserAccess UPDATE_DETAILS;
	
	public static UserAccess VENTA_MARCAR_PAGADA;
	public static UserAccess COMPRA_MARCAR_PAGADA;
	
	public static UserAccess VENTAS_KARDEX;
	public static UserAccess VENTAS_COBRANZA;
	public static UserAccess VENTAS_EDIT_PRICE;
	public static UserAccess COMPRAS_CANCELAR;
	public static UserAccess VENTAS_CANCELAR;
	
	public static UserAccess VENTAS_NOTA;
	public static UserAccess COMPRAS_NOTA;
	
	public static UserAccess VENTAS_ARMADO;
	public static UserAccess VENTAS_NEW;
	public static UserAccess VENTAS_ENVIO;
	public static UserAccess VENTAS_AUTH;
	public static UserAccess VENTAS_ENTREGA;
	public static UserAccess VENTAS_ABONO;
	public static UserAccess VENTAS_ACCESS;
	public static UserAccess VENTAS_RETORNO;

	public static UserAccess COMPRAS_PROCESAR;
	public static UserAccess COMPRAS_INGRESO;
	public static UserAccess COMPRAS_ABONO;
	public static UserAccess AUTH_COMPRAS;
	public static UserAccess ACCESS_COMPRAS;
	public static UserAccess COMPRAS_NEW;

	public static UserAccess FACTURAS_ABONO;
	public static UserAccess FACTURAS_ACCESS;
	public static UserAccess FACTURAS_ADD;
	
	public static UserAccess BANCOS_ADD;
	public static UserAccess BANCOS_EDIT;
	public static UserAccess BANCOS_ACCESS;
	public static UserAccess BANCOS_TRANSFER;
	
	public static UserAccess ANDROID;
	public static UserAccess ANDROID_VENDEDOR;
	
	static{
		POS = new UserAccess("Punto de venta", "pos");
		// Seven nodes share the segment "access": this one, USER_ACCESS, ACCESS, ARTICLE_ACCESS,
		// VENTAS_ACCESS, FACTURAS_ACCESS and BANCOS_ACCESS. Only the parent makes their full paths
		// differ, as in "pos/access" versus "user/access".
		POS_ACCESS = new UserAccess("Acceso", "access");
		
		USER = new UserAccess("Usuarios", "user");
		USER_ACCESS = new UserAccess("Editar permisos de usuario", "access");
		USER_DELETE = new UserAccess("Eliminar usuarios", "delete");
		USER_NEW = new UserAccess("Registrar nuevos usuarios", "new");
		
		REPORTS = new UserAccess("Vista de reportes", "reports");
		
		OVERVIEW = new UserAccess("Indicadores", "overview");
		OVERVIEW_VENTAS = new UserAccess("Ver ventas totales", "ventas");
		OVERVIEW_ARTICULOS = new UserAccess("Ver cantidad de artículos", "articulos");
		OVERVIEW_VENTAS_VENCIDAS = new UserAccess("Ver ventas con crédito vencido", "ventas_vencidas");
		OVERVIEW_VENTAS_RETRASADAS = new UserAccess("Ver ventas con envío retrasado", "ventas_retrasadas");
		// Children are linked only after every node involved exists, and the order of the addChild
		// calls becomes the order of getChildren().
		OVERVIEW.addChild(OVERVIEW_VENTAS);
		OVERVIEW.addChild(OVERVIEW_ARTICULOS);
		OVERVIEW.addChild(OVERVIEW_VENTAS_VENCIDAS);
		OVERVIEW.addChild(OVERVIEW_VENTAS_RETRASADAS);
		
		POS.addChild(POS_ACCESS);
		USER.addChild(USER_ACCESS);
		USER.addChild(USER_DELETE);
		USER.addChild(USER_NEW);
		
		// ACCESS is a lone node with segment "access" and no children. TOP_PARENT points at it,
		// and it is not in PARENT_ARRAY.
		ACCESS = new UserAccess("Permisos", "access");
		
		ARTICLE = new UserAccess("Artículos", "article");
		ARTICLE_ACCESS = new UserAccess("Ver lista de artículos", "access");
		ARTICLE_EXISTENCIAS = new UserAccess("Ver existencias", "ver_existencias");
		ARTICLE_REPORT = new UserAccess("Reportes de artículos", "report");
		ARTICLE_COTIZAR = new UserAccess("Cotizar artículos", "cotizar");
		ARTICLE_TOTALES = new UserAccess("Ver totales de artículos", "totales");
		// Segments are not uniform across modules: new articles use "nuevo", while USER_NEW uses
		// "new", so paths must be matched exactly as written.
		ARTICLE_NEW = new UserAccess("Agregar nuevos artículos", "nuevo");
		ARTICLE_DELETE = new UserAccess("Eliminar artículos", "delete");
		ARTICLE_EDITION = new UserAccess("Edición de costos e inventario", "edicion");
		ARTICLE_PERCENTAGE = new UserAccess("Editar porcentaje de utilidad", "percentage");
		ARTICLE.addChild(ARTICLE_ACCESS);
		ARTICLE.addChild(ARTICLE_EXISTENCIAS);
		ARTICLE.addChild(ARTICLE_REPORT);
		ARTICLE.addChild(ARTICLE_COTIZAR);
		ARTICLE.addChild(ARTICLE_TOTALES);
		ARTICLE.addChild(ARTICLE_NEW);
		ARTICLE.addChild(ARTICLE_DELETE);
		ARTICLE.addChild(ARTICLE_EDITION);
		ARTICLE.addChild(ARTICLE_PERCENTAGE);
		
		COMPRAS = new UserAccess("Compras", "compras");
		// This gives the full path "compras/acceder", the same string that getComprasFunction sets
		// as a literal.
		ACCESS_COMPRAS = new UserAccess("Ver listas", "acceder");
		COMPRAS_NEW = new UserAccess("Levantar compras", "nuevo");
		COMPRAS_NOTA = new UserAccess("Registrar notas sin artículos", "nota");
		AUTH_COMPRAS = new UserAccess("Autorizar órdenes de compra", "autorizar");
		COMPRAS_PROCESAR = new UserAccess("Procesar compras", "procesar");
		COMPRAS_INGRESO = new UserAccess("Ingresar compras", "ingreso");
		COMPRAS_ABONO = new UserAccess("Registrar abonos", "abono");
		// COMPRA_MARCAR_PAGADA and VENTA_MARCAR_PAGADA share "marcar_pagada"; their parents make
		// the paths "compras/marcar_pagada" and "ventas/marcar_pagada".
		COMPRA_MARCAR_PAGADA = new UserAccess("Marcar compra pagada", "marcar_pagada");
		COMPRAS_CANCELAR = new UserAccess("Cancelar compras", "cancelar");
		COMPRAS.addChild(ACCESS_COMPRAS);
		COMPRAS.addChild(COMPRAS_NEW);
		COMPRAS.addChild(COMPRAS_NOTA);
		COMPRAS.addChild(AUTH_COMPRAS);
		COMPRAS.addChild(COMPRAS_PROCESAR);
		COMPRAS.addChild(COMPRAS_INGRESO);
		COMPRAS.addChild(COMPRAS_ABONO);
		COMPRAS.addChild(COMPRA_MARCAR_PAGADA);
		COMPRAS.addChild(COMPRAS_CANCELAR);
		
		ANDROID = new UserAccess("Aplicación android", "android");
		ANDROID_VENDEDOR = new UserAccess("Es vendedor", "vendedor");
		ANDROID.addChild(ANDROID_VENDEDOR);
		
		// The segment "ventas" also belongs to OVERVIEW_VENTAS, but under its parent that node
		// resolves to "overview/ventas", while this root node resolves to just "ventas".
		VENTAS = new UserAccess("Ventas", "ventas");
		VENTAS_ACCESS = new UserAccess("Ver listas", "access");
		VENTAS_RETORNO = new UserAccess("Alta de re-ingreso", "retorno");
		VENTAS_ABONO = new UserAccess("Abono a cuentas", "abono");
		VENTAS_ENTREGA = new UserAccess("Registro de entrega", "entrega");
		VENTAS_ENVIO = new UserAccess("Registro de envío", "envio");
		VENTAS_AUTH = new UserAccess("Autorizar ventas con descuentos", "auth");
		VENTAS_NEW = new UserAccess("Levantar ventas", "nuevo");
		VENTAS_ARMADO = new UserAccess("Armado de ventas", "armado");
		VENTAS_NOTA = new UserAccess("Registrar notas de venta", "nota");
		VENTAS_EDIT_PRICE = new UserAccess("Editar precio al levantar venta", "editprice");
		VENTAS_COBRANZA = new UserAccess("Reporte específico de cobranza", "reporte_cobranza");
		VENTAS_KARDEX = new UserAccess("Reportes generales y gráficas", "kardex");
		VENTA_MARCAR_PAGADA = new UserAccess("Marcar venta pagada", "marcar_pagada");
		VENTAS_CANCELAR = new UserAccess("Cancelar ventas", "cancelar");
		// The order of the addChild calls, not the order of creation, sets the order of the
		// children: access, auth, kardex, cobranza, and so on.
		VENTAS.addChild(VENTAS_ACCESS);
		VENTAS.addChild(VENTAS_AUTH);
		VENTAS.addChild(VENTAS_KARDEX);
		VENTAS.addChild(VENTAS_COBRANZA);
		VENTAS.addChild(VENTAS_EDIT_PRICE);
		VENTAS.addChild(VENTAS_NEW);
		VENTAS.addChild(VENTAS_NOTA);
		VENTAS.addChild(VENTAS_ARMADO);
		VENTAS.addChild(VENTAS_ENVIO);
		VENTAS.addChild(VENTAS_ENTREGA);
		VENTAS.addChild(VENTAS_RETORNO);
		VENTAS.addChild(VENTAS_ABONO);
		VENTAS.addChild(VENTA_MARCAR_PAGADA);
		VENTAS.addChild(VENTAS_CANCELAR);
		
		FACTURAS = new UserAccess("Módulo de facturas", "facturas");
		FACTURAS_ACCESS = new UserAccess("Ver listas", "access");
		FACTURAS_ABONO = new UserAccess("Abonar a facturas", "abono");
		FACTURAS_ADD = new UserAccess("Crear nuevas facturas", "add");
		FACTURAS.addChild(FACTURAS_ACCESS);
		FACTURAS.addChild(FACTURAS_ABONO);
		FACTURAS.addChild(FACTURAS_ADD);
		
		BANCOS = new UserAccess("Módulo de bancos", "bancos");
		BANCOS_ACCESS = new UserAccess("Ver cuentas", "access");
		BANCOS_ADD = new UserAccess("Agregar cuentas", "add");
		BANCOS_EDIT = new UserAccess("Editar montos", "edit");
		BANCOS_TRANSFER = new UserAccess("Transferir entre cuentas", "transfer");
		BANCOS.addChild(BANCOS_ACCESS);
		BANCOS.addChild(BANCOS_ADD);
		BANCOS.addChild(BANCOS_EDIT);
		BANCOS.addChild(BANCOS_TRANSFER);
		
		// These five modules get no children and no parent, so getPath returns only their own
		// segment, such as "clientes" or "caja-chica".
		CLIENTES = new UserAccess("Módulo de clientes", "clientes");
		PROVEEDORES = new UserAccess("Módulo de proveedores", "proveedores");
		SETTINGS = new UserAccess("Módulo de configuración", "settings");
		METAS = new UserAccess("Metas semanales", "metas");
		CAJA = new UserAccess("Caja chica", "caja-chica");
		
		UPDATE = new UserAccess("Actualizaciones", "update");
		UPDATE_DETAILS = new UserAccess("Ver detalles", "details");
		UPDATE.addChild(UPDATE_DETAILS);
	}

	/**
	 * Static initializers run in textual order, so these arrays are built after the static block
	 * and hold the created nodes. Placed above the block, they would hold nulls.
	 */
	public static UserAccess[] ACCESS_ARRAY = {USER, USER_NEW};
	public static UserAccess[] PARENT_ARRAY = { ANDROID,
			
		OVERVIEW, 
		REPORTS,
		USER, 
		
		ARTICLE, 
		POS,
		
		VENTAS,
		COMPRAS,
		CLIENTES,
		PROVEEDORES,
		FACTURAS,
		BANCOS,
		METAS,
		CAJA,
		
		SETTINGS,
		UPDATE,
	};
	
	/**
	 * Like the arrays above, this is assigned after the static block has set ACCESS.
	 */
	public static UserAccess TOP_PARENT = ACCESS;

	private StringProperty description;

	public StringProperty descriptionProperty() {
		if (description == null)
			description = new SimpleStringProperty(this, "description");
		return description;
	}

	public void setDescription(String val) {
		descriptionProperty().set(val);
	}

	public String getDescription() {
		return descriptionProperty().get();
	}

	private StringProperty path;

	public StringProperty pathProperty() {
		if (path == null)
			path = new SimpleStringProperty(this, "path");
		return path;
	}

	public void setPath(String val) {
		pathProperty().set(val);
	}

	/**
	 * Recurses up through the parents and joins segments with "/". For VENTAS_ABONO, the parent
	 * VENTAS has no parent and returns "ventas", so the result is "ventas" + "/" + "abono" =
	 * "ventas/abono", with no leading slash. pathProperty holds only the node's own segment.
	 */
	public String getPath() {
		if (getParent() != null)
			return getParent().getPath() + "/" + pathProperty().get();
		return pathProperty().get();
	}

	private ObservableList<UserAccess> children;

	@Exclude
	public ObservableList<UserAccess> getChildren() {
		if (children == null)
			children = FXCollections.observableArrayList();
		return children;
	}

	/**
	 * Links both ways: the child is appended to this node's list and its parent is set to this
	 * node. Adding the same child twice lists it twice. Adding it to a second parent leaves it
	 * listed in both, with the last parent as its parent.
	 */
	@Exclude
	public void addChild(UserAccess access) {
		getChildren().add(access);
		access.setParent(this);
	}

	private ObjectProperty<UserAccess> parent;

	public ObjectProperty<UserAccess> parentProperty() {
		if (parent == null)
			parent = new SimpleObjectProperty(this, "parent");
		return parent;
	}

	/**
	 * Setting the parent directly does not add this node to the parent's children; only addChild
	 * keeps both sides in step.
	 */
	@Exclude
	public void setParent(UserAccess val) {
		parentProperty().set(val);
	}

	@Exclude
	public UserAccess getParent() {
		return parentProperty().get();
	}

	/**
	 * Firebase's data mapping needs a no-argument constructor. A node built this way has a null
	 * description, path and parent, so getPath returns null.
	 */
	public UserAccess() {
	}

	public UserAccess(String description, String path) {
		setDescription(description);
		setPath(path);
	}

	/**
	 * Each method creates its module's AppFunction on the first request and returns the same
	 * instance afterwards.
	 */
	public static class Functions {

		private static AppFunction articleFunction;
		private static AppFunction proveedoresFunction;
		private static AppFunction settingsFunction;
		private static AppFunction facturasFunction;
		private static AppFunction bancosFunction;
		private static AppFunction ventasFunction;
		private static AppFunction comprasFunction;
		private static AppFunction clientesFunction;
		
		@Exclude
		public static AppFunction getArticleFunction() {
			if (articleFunction == null) {
				articleFunction = new AppFunction();
				// The path is copied once, when the function is created. ARTICLE has no parent, so
				// the value is just "article".
				articleFunction.setPath(UserAccess.ARTICLE.getPath());
			}
			
			return articleFunction;
		}
		
		@Exclude
		public static AppFunction getProveedoresFunction() {
			if (proveedoresFunction == null) {
				proveedoresFunction = new AppFunction();
				proveedoresFunction.setPath(UserAccess.PROVEEDORES.getPath());
			}
			
			return proveedoresFunction;
		}
		
		@Exclude
		public static AppFunction getSettingsFunction() {
			if (settingsFunction == null) {
				settingsFunction = new AppFunction();
				settingsFunction.setPath(UserAccess.SETTINGS.getPath());
			}
			
			return settingsFunction;
		}
		
		@Exclude
		public static AppFunction getFacturasFunction() {
			if (facturasFunction == null) {
				facturasFunction = new AppFunction();
				facturasFunction.setPath(UserAccess.FACTURAS.getPath());
			}
			
			return facturasFunction;
		}
		
		@Exclude
		public static AppFunction getBancosFunction() {
			if (bancosFunction == null) {
				bancosFunction = new AppFunction();
				bancosFunction.setPath(UserAccess.BANCOS.getPath());
			}
			
			return bancosFunction;
		}

		@Exclude
		public static AppFunction getVentasFunction() {
			if (ventasFunction == null) {
				ventasFunction = new AppFunction();
				// Unlike the other functions, this one uses the child VENTAS_ACCESS, so its path
				// is "ventas/access" rather than the module's own "ventas".
				ventasFunction.setPath(UserAccess.VENTAS_ACCESS.getPath());
			}
			
			return ventasFunction;
		}

		@Exclude
		public static AppFunction getComprasFunction() {
			if (comprasFunction == null) {
				comprasFunction = new AppFunction();
				// A literal is used here instead of getPath. It equals ACCESS_COMPRAS.getPath(),
				// "compras/acceder", so renaming either segment means changing this string as
				// well.
				comprasFunction.setPath("compras/acceder");
			}
			
			return comprasFunction;
		}

		@Exclude
		public static AppFunction getClientesFunction() {
			if (clientesFunction == null) {
				clientesFunction = new AppFunction();
				// CLIENTES has neither parent nor children, so this path is simply "clientes".
				clientesFunction.setPath(UserAccess.CLIENTES.getPath());
			}
			
			return clientesFunction;
		}
	}
}
