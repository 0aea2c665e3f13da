/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

/** Three results of a plugin operation. */
public class Triplet<A, B, C> {

    private final A first;
    private final B second;
    private final C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }
}
