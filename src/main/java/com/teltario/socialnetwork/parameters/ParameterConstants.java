package com.teltario.socialnetwork.parameters;

/**
 * The class of Parameters for sdk
 */
public class ParameterConstants {
    /* pass null value to sdk */
    public static final String PARAMETER_WITH_NO_USE_STRING = null;
}
