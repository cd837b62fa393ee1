package org.pritador.oasis;

public class Pco2 {

    /**
     * The private constructor prevents instances; the class has no members.
     */
    private Pco2() {
        //no instances
    }
}
