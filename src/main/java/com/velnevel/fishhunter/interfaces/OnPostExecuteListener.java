/*
 * Generic callback that receives one result item of type T.
 */
package com.velnevel.fishhunter.interfaces;

public interface OnPostExecuteListener<T>
{
    void onPostExecute(T item);
}
