// Stand-in for UniLib's Pair (another mod, not rebuilt).
package io.github.cdagaming.unicore.impl;

public class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() { return first; }
    public B getSecond() { return second; }
}
