/*
 * Declares the acceptor side of a visitor pattern, typed by its visitor.
 */
package com.teltario.gallery.pattern;

/* Acceptor */
public interface IElement <TVisitor> {
    void accept(TVisitor v);

}
