/*
 * Gates one UI function, identified by a path string, behind the current user's access profile.
 * Attaching a node with setNode makes the node's visibility and managed flag, and this object's
 * execute flag, track whether the current user's profile contains the path. That check runs when
 * the node is attached, again whenever the user's profile name changes, and whenever the watched
 * profile's access list gains or loses entries. execute() runs the stored action only while the
 * flag is true, and otherwise prints a message to stderr.
 */
package com.lanteria.cmcomercial.users;

import com.lanteria.cmcomercial.FirebaseGlobal;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

public class AppFunction {

    /**
     * Shared instances for the two known paths. Each one keeps its own node, action and permission
     * state.
     */
    public static AppFunction registerUser = new AppFunction("user/new");
    public static AppFunction registerArticle = new AppFunction("article/new");

	public AppFunction(String path) {
		setPath(path);
	}

	private EventHandler<ActionEvent> action;

	/**
	 * The default handler is created lazily and only prints to stderr, so function() always has a
	 * handler to call until setAction replaces it.
	 */
	public EventHandler<ActionEvent> getAction(){
		if(action == null){
			action = new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					System.err.println("No action put on AppFunction");
				}
			};
		}
		return action;
	}

	public void setAction(EventHandler<ActionEvent> act){
		action = act;
	}

    private StringProperty path;

    public StringProperty pathProperty() {
        if (path == null) {
            path = new SimpleStringProperty(this, "path");
        }
        return path;
    }

    public void setPath(String val) {
        pathProperty().set(val);
    }

    public String getPath() {
        return pathProperty().get();
    }

    private BooleanProperty execute;

	public AppFunction() {
	}

	/**
	 * Starts false, so execute() refuses to run until a node has been attached and the profile
	 * grants the path.
	 */
	public BooleanProperty executeProperty() {
		if (execute == null) {
			execute = new SimpleBooleanProperty(this, "execute");
			execute.set(false);
		}
		return execute;
	}

	public void setExecute(boolean val) {
		executeProperty().set(val);
	}

	public boolean getExecute() {
		return executeProperty().get();
	}

	public void execute(){
		if(getExecute())
			function();
		else
			System.err.println("No permissions for executing path function "+getPath());
	}

	public void function() {
	    	// The action receives a null event, so handlers must not read it.
	    	getAction().handle(null);
	}

	private ObjectProperty<Node> node;

	/**
	 * Together with profileListener, this tracks the one list listener currently attached, so it
	 * can be detached before another profile is watched.
	 */
	private UserProfile watchedProfile;
	private ListChangeListener<UserAccess> profileListener;

	/**
	 * The change listener is installed on the first call. Each non-null node evaluates permission
	 * at once and adds a listener on the current user's profile-name property that re-evaluates
	 * against that node. Setting null leaves the last visibility and flag in place.
	 */
	public ObjectProperty<Node> nodeProperty() {
	    if (node == null) {
        	node = new SimpleObjectProperty<>(this, "node");
        	this.node.addListener(new ChangeListener<Node>() {
                @Override
                public void changed(ObservableValue<? extends Node> observable, Node oldValue, Node newValue) {
                    if(newValue != null) {
                    	final Node nodo = newValue;
                    	setExecuteFunctions( nodo);
                    	FirebaseGlobal.getCurrentUser().accessProfileNameProperty().addListener( new ChangeListener<String>() {
                                    @Override
                                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                                        setExecuteFunctions(nodo);
                                    }
                                });
					}

                }
            });
        }
    	return node;
    }

    private void setExecuteFunctions(final Node newValue){
		// If any lookup here throws NullPointerException, the method returns quietly and keeps
		// whatever was already set.
		try{
			if(watchedProfile != null && profileListener != null){
				watchedProfile.getObservableList().removeListener(profileListener);
			}
			watchedProfile = null;
			profileListener = null;
			final UserProfile prof = FirebaseGlobal.getUserProfileQuery().getProfileFromName( FirebaseGlobal.getCurrentUser().getAccessProfileName());
	    	if(prof != null){
            	profileListener = new ListChangeListener<UserAccess>() {

                    @Override
                    public void onChanged(ListChangeListener.Change<? extends UserAccess> c) {
                        // Only the first change in the batch is inspected. Any add or remove
                        // re-runs hasPath on the whole profile instead of looking at which items
                        // changed.
                        if(((Change<?>) c).next())
                            if(c.wasAdded() || c.wasRemoved()) {
								if (prof.hasPath(getPath())) {
									setExecute(true);
									newValue.setVisible(true);
									newValue.setManaged(true);
								} else {
									setExecute(false);
									newValue.setVisible(false);
									newValue.setManaged(false);
								}
							}
                    }
                };
            	prof.getObservableList().addListener(profileListener);
            	watchedProfile = prof;
			}
			// The immediate evaluation runs whether or not a profile was found. Example: if the
			// profile lists "user/new", registerUser's node becomes visible and managed. With no
			// matching profile the node is hidden, and with managed false it takes no layout
			// space.
			if(prof != null && prof.hasPath(getPath())){
				setExecute(true);
				newValue.setVisible(true);
				newValue.setManaged(true);
			}else{
				setExecute(false);
				newValue.setVisible(false);
				newValue.setManaged(false);
				System.err.println("Cannot execute path "+getPath());
			}
		} catch (NullPointerException e) {
		}

	}

	public void setNode(Node node){
    	nodeProperty().set(node);
	}
	public Node getNode(){
		return nodeProperty().get();
	}

}
