// Stand-in for Google Play services tasks, part of the Play services stand-in: only the members
// this client calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
