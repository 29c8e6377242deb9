/*
 * Sets an article's stock in one bodega to a given quantity and keeps a record of that adjustment.
 * adjustInventory runs a Firebase transaction on the quantity stored under article-inventory,
 * keyed by article id and the bodega's lowercased, trimmed name. Inside the transaction, the value
 * found there is copied into anterior before the new value replaces it. Only after the transaction
 * commits is the adjustment written under "ajustes-inventario". The properties are created lazily
 * on first access.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AjusteInventario extends FirebaseObject<AjusteInventario> {

    /**
     * The article, the bodega key and name, the quantity set (cantidad) and the quantity found
     * before (anterior) are stored with the adjustment record. anterior stays 0 when the path held
     * no value.
     */
    private ObjectProperty<ArticleSale> article;
    private StringProperty bodegaId;
    private StringProperty bodegaName;
    private DoubleProperty cantidad;
    private DoubleProperty anterior;
    
    /**
     * Adjusts the inventory of an article in a specific bodega
     * 
     * @param article The article from which to update
     * @param bodega The bodega in which the inventory should be adjusted
     * @param newValue The new value of the inventory
     */
    public static void adjustInventory(Article article, final Bodega bodega, final double newValue){
        // The adjustment object is filled in before the transaction starts, because onComplete
        // inserts this same instance.
        final AjusteInventario ajuste = new AjusteInventario();
        ajuste.setArticle(article.getArticleSale());
        ajuste.setCantidad(newValue);
        ajuste.setBodegaId(bodega.getKey());
        ajuste.setBodegaName(bodega.getNombre());
        //Specify the path for updating the inventory
        final DatabaseReference inventoryRef = Firebase.getReference("article-inventory/"
                +article.getId()+"/"+bodega.getNombre().toLowerCase().trim()+"/cantidad");
        System.out.println("REF: "+inventoryRef.toString());
        //Start the transaction
        inventoryRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                System.err.println("Transaction: "+article.getId());
                
                //Try to retrieve the current value
                Double currentValue = mutableData.getValue(Double.class);
                // A null value means nothing is stored at the path yet; the new value is written
                // and anterior keeps its default of 0. Firebase may call doTransaction more than
                // once with different current values, and each call overwrites anterior.
                if (currentValue == null) {//If not exists, set the new value
                    mutableData.setValue(newValue);
                    //Commit the transaction
                    return Transaction.success(mutableData);
                }else{//Exists
                    //Set the previous value
                    ajuste.setAnterior(currentValue);
                    //Set the new value
                    mutableData.setValue(newValue);
                    
                    System.err.println("Mutable: "+mutableData.getValue().toString());
                    
                    //Commit the transaction
                    return Transaction.success(mutableData);
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                System.err.println("Commited: "+committed);
                // On failure only a log line is written, and no adjustment record is inserted.
                if(!committed){
                    System.err.println("There was an error adjusting the "
                            + "inventory!");
                }else{
                    System.err.println("Update success!! Inserting adjust "
                            + "object!!");
                    // The adjustment is inserted only after the inventory change has been applied.
                    ajuste.insertToFirebase();
                }
            }
        });
    }
    
    /**
     * Each property is created on first access with this object as its bean and the field name as
     * its name; the setters and getters all go through these accessors.
     */
    public ObjectProperty<ArticleSale> articleProperty(){
        if(article==null)article = new SimpleObjectProperty(this, "article");
        return article;
    }
    
    public void setArticle(ArticleSale val){
        articleProperty().set(val);
    }
    
    public ArticleSale getArticle(){
        return articleProperty().get();
    }
    
    public StringProperty bodegaIdProperty(){
        if(bodegaId==null)bodegaId = new SimpleStringProperty(this, "bodegaId");
        return bodegaId;
    }
    
    /**
     * Returns true, which turns on the base class's timestamp option for adjustment records.
     */
    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }
    
    public void setBodegaId(String val){
        bodegaIdProperty().set(val);
    }
    
    public String getBodegaId(){
        return bodegaIdProperty().get();
    }
    
    public StringProperty bodegaNameProperty(){
        if(bodegaName==null)bodegaName = new SimpleStringProperty(this, "bodegaName");
        return bodegaName;
    }
    
    public void setBodegaName(String val){
        bodegaNameProperty().set(val);
    }
    
    public String getBodegaName(){
        return bodegaNameProperty().get();
    }
    
    public DoubleProperty cantidadProperty(){
        if(cantidad==null)cantidad = new SimpleDoubleProperty(this, "cantidad");
        return cantidad;
    }
    public void setCantidad(double val){
        cantidadProperty().set(val);
    }
    public double getCantidad(){
        return cantidadProperty().get();
    }
    
    public DoubleProperty anteriorProperty(){
        if(anterior==null)anterior = new SimpleDoubleProperty(this, "anterior");
        return anterior;
    }
    public void setAnterior(double val){
        anteriorProperty().set(val);
    }
    public double getAnterior(){
        return anteriorProperty().get();
    }
    
    /**
     * Left empty, so data read back from Firebase is not copied into this object.
     */
    @Override
    protected void updateFromFirebase(AjusteInventario u) {
    }

    /**
     * Adjustment records are stored under the "ajustes-inventario" node.
     */
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("ajustes-inventario");
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {
    }
    
}
