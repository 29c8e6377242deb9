/*
 * Queries the AfterShip tracking service for Estafeta shipments through the ConnectionAPI client.
 * It registers a tracking number, fetches a tracking record, or fetches the latest checkpoint and
 * translates that checkpoint's tag into Spanish. Each call opens a fresh connection with the slug
 * fixed to estafeta. Every caught failure is logged and swallowed, so callers receive null (or
 * nothing, for postRastreo) instead of an exception.
 */
package com.lanteria.cmcomercial;

import Classes.AftershipAPIException;
import Classes.Checkpoint;
import Classes.ConnectionAPI;
import Classes.Tracking;

import com.lanteria.cmcomercial.venta.SaleDrawer;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class Estafeta{

  /**
   * Tag-to-Spanish lookup, built on the first call to getTagMap and reused afterwards.
   */
  private static Map<String, String> tagMap;

  private static Map<String, String> getTagMap(){
    if(tagMap == null){
      tagMap = new HashMap<>();
      tagMap.put("Pending", "Pendiente");
      tagMap.put("InfoReceived", "Información recibida");
      tagMap.put("InTransit", "En tránsito");
      tagMap.put("OutForDelivery", "En proceso de entrega");
      tagMap.put("AttemptFail", "Intento fallido");
      tagMap.put("Delivered", "Entregado");
      tagMap.put("Exception", "Excepción");
      tagMap.put("Expired", "Expirado");
    }
    return tagMap;
  }
  
  /**
   * Returns null both when no checkpoint could be fetched and when the tag is not one of the eight
   * mapped keys; for example, a checkpoint tagged InTransit yields En tránsito.
   */
  public static String getSpanishStatus(String rast){
    Checkpoint last = getLastCheckpoint(rast);
    if(last == null){
      return null;
    }
    String tag = last.getTag();
    return getTagMap().get(tag);
  }
  
  public static Checkpoint getLastCheckpoint(String rast){
    try {
      ConnectionAPI connection = new ConnectionAPI("YOUR_AFTERSHIP_API_KEY");
      Tracking trackingToGet = new Tracking(rast);
      // The slug tells the service which courier the number belongs to; the lookup needs it
      // alongside the number.
      trackingToGet.setSlug("estafeta");
      Tracking trackingPosted = connection.getTrackingByNumber(trackingToGet);
      Checkpoint newCheckpoint = connection.getLastCheckpoint(trackingPosted);
      return newCheckpoint;
    } catch (AftershipAPIException ex) {
      // Errors are logged under the SaleDrawer logger name, and the method then falls through to
      // return null.
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (ParseException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (JSONException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    }
    return null;
  }
  
  /**
   * Same lookup as getLastCheckpoint, but returns the whole tracking record, or null on any caught
   * failure.
   */
  public static Tracking getTracking(String rast){
    try {
      ConnectionAPI connection = new ConnectionAPI("YOUR_AFTERSHIP_API_KEY");
      Tracking trackingToGet = new Tracking(rast);
      trackingToGet.setSlug("estafeta");
      Tracking trackingPosted = connection.getTrackingByNumber(trackingToGet);
      return trackingPosted;
    } catch (AftershipAPIException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (ParseException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (JSONException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    }
    return null;
  }
  
  /**
   * Creates a tracking for the number on the service; failures are only logged and the method
   * returns nothing, so the caller cannot tell whether the post succeeded.
   */
  public static void postRastreo(String rast){
    try {
      ConnectionAPI connection = new ConnectionAPI("YOUR_AFTERSHIP_API_KEY");
      Tracking tracking = new Tracking(rast);
      tracking.setSlug("estafeta");
      connection.postTracking(tracking);
    } catch (AftershipAPIException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (ParseException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (JSONException ex) {
      Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
  
}
