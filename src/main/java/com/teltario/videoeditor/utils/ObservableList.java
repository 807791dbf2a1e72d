/*
 * A list that tells registered Observers after each call to set, add, remove by index, clear and
 * addAll. Each override runs the list operation in try and notifies in finally, so observers still
 * hear about a call that throws, for example remove(5) on a three-element list.
 */
package com.teltario.videoeditor.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

public class ObservableList<E> extends ArrayList<E> {
  private ListObservable observable = new ListObservable();

  @Override
  public E set(int location, E object) {
    try {
      return super.set(location, object);
    } finally {
      notifyObservers();
    }
  }

  private void notifyObservers() {
    observable.notifyObservers();
  }

  @Override
  public boolean add(E object) {
    try {
      return super.add(object);
    } finally {
      notifyObservers();
    }
  }

  @Override
  public void add(int location, E object) {
    try {
      super.add(location, object);
    } finally {
      notifyObservers();
    }
  }

  @Override
  public E remove(int location) {
    try {
      return super.remove(location);
    } finally {
      notifyObservers();
    }
  }

  @Override
  public void clear() {
    try {
      super.clear();
    } finally {
      notifyObservers();
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean addAll(Collection collection) {
    try {
      return super.addAll(collection);
    } finally {
      notifyObservers();
    }
  }

  public void addObserver(Observer observer) {
    observable.addObserver(observer);
  }

  public void deleteObserver(Observer observer) {
    observable.deleteObserver(observer);
  }

  /**
   * Observable only notifies while its changed flag is set, so this override sets it first; the
   * base call then clears the flag and passes a null argument to each observer.
   */
  private class ListObservable extends Observable {

    @Override
    public void notifyObservers() {
      setChanged();
      super.notifyObservers();
    }
  }
}
