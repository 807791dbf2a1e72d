package com.teltario.host;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the program (its manifest and packed resources, from build/resources.sh) a test class runs as. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Program {
    /** gallery, microfilm or azs: a folder of src/main/manifests. */
    String value();
}
