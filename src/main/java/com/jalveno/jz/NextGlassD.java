package com.jalveno.jz;

/** Next-lecture widget; like every widget here, an update refreshes them all. */
public class NextGlassD extends LecWidget {
}
