/*
 * Declares an empty class that has no fields, methods or behaviour.
 */
package com.raldevio.stms;

public class MyPagerAdapter
{
}
