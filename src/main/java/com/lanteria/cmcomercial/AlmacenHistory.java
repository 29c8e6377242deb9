/*
 * Holds an article's id, its name and a list of HistoryTimestamp entries. Entries are appended to
 * a plain observable list and read through a SortedList view ordered by ascending timestamp. The
 * first, last and last-before-a-time lookups all use that sorted view, so the order in which
 * entries were added does not matter.
 */
package com.lanteria.cmcomercial;

import java.util.Comparator;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

public class AlmacenHistory {
    
    private StringProperty articleId;
    private StringProperty name;
    private SortedList<HistoryTimestamp> historyList;
    private ObservableList<HistoryTimestamp> primitiveList;

    public StringProperty articleIdProperty(){
        if(articleId==null)articleId = new SimpleStringProperty(this, "articleId");
        return articleId;
    }
    
    public void setArticleId(String val){
        articleIdProperty().set(val);
    }
    
    public String getArticleId(){
        return articleIdProperty().get();
    }
    
    public StringProperty nameProperty(){
        if(name==null)name = new SimpleStringProperty(this, "name");
        return name;
    }
    
    public void setName(String val){
        nameProperty().set(val);
    }
    
    public String getName(){
        return nameProperty().get();
    }
    
    /**
     * Backing list that receives new entries. The sorted view wraps it and is never written to
     * directly.
     */
    private ObservableList<HistoryTimestamp> getPrimitiveList() {
        if (primitiveList == null) {
            primitiveList = FXCollections.observableArrayList();
        }
        return primitiveList;
    }
    
    /**
     * The comparator orders entries by ascending timestamp, and entries with equal timestamps
     * compare as 0.
     */
    private SortedList<HistoryTimestamp> getHistoryList(){
        if(historyList==null){
            historyList = new SortedList<>(getPrimitiveList(), new Comparator<HistoryTimestamp>() {
                @Override
                public int compare(HistoryTimestamp o1, HistoryTimestamp o2) {
                    if(o1.getTimestamp()>o2.getTimestamp())return 1;
                    else if(o1.getTimestamp()<o2.getTimestamp())return -1;
                    else return 0;
                }
            });
        }
        return historyList;
    }
    
    /**
     * The entry goes into the backing list, and the sorted view places it by timestamp.
     */
    public void addHistory(HistoryTimestamp timestamp){
        getPrimitiveList().add(timestamp);
    }

    public int getHistoryCount(){
        return getHistoryList().size();
    }
    
    /**
     * Returns the newest entry, or null when the history is empty.
     */
    public HistoryTimestamp getLastTimestamp(){
        if(getHistoryList().size()>0)return getHistoryList().get(getHistoryList().size()-1);
        return null;
    }
    
    /**
     * Returns the oldest entry, or null when the history is empty.
     */
    public HistoryTimestamp getFirstTimestamp(){
        if(getHistoryList().size()>0)return getHistoryList().get(0);
        return null;
    }
    
    /**
     * Walks the entries oldest first and returns the last one whose timestamp is not greater than
     * times. Example with timestamps 10, 20 and 30: times 25 returns 20, times 5 returns null, and
     * times 40 returns 30.
     */
    public HistoryTimestamp getLastTimestampBefore(long times){
        HistoryTimestamp before = null;
        for(HistoryTimestamp t:getHistoryList()){
            if(t.getTimestamp()>times)return before;
            before = t;
        }
        // This point is reached only when no entry is later than times, so the newest entry is
        // returned, or null when the list is empty.
        if(getHistoryList().size()>0)return getHistoryList().get(getHistoryList().size()-1);
        return null;
    }
    
}
