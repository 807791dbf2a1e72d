/*
 * Declares no methods, so implementing it adds no behaviour or contract.
 */
package com.teltario.microfilm.engine.controller;

public interface TimeControl {

}
