package com.pelnerel.jazz3d3;

/**
 * Holds a set of counters, three of which can be reset together.
 */
class Cursor
{
    int length;
    int position;
    int head;
    int tail;
    int stride;
    int limit;

    /**
     * Reset the position, head and tail counters
     */
    final void reset()
    {
        position = 0;
        head = 0;
        tail = 0;
    }

    /**
     * Default Constructor for a Cursor
     */
    Cursor()
    {
        // Same state as reset(); length, stride and limit keep the default of 0.
        position = 0;
        head = 0;
        tail = 0;
    }
}
