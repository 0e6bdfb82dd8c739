/*
 * Generic callback receiving one item of type T.
 */
package com.velnevel.fishhunter.interfaces;

public interface UpdateUIOnPostExecute<T>
{

    void onPostExecute(T item);
}
