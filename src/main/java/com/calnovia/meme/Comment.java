/*
 * Plain data for one row of a comment list; package code sets and reads these fields directly,
 * with no logic of its own.
 */
package com.calnovia.meme;

public class Comment {
    int type;       // 0 loading row, 1 comment, 2 deleted placeholder
    int expanded;   // 1 while its replies are shown
    int id;
    int rootId;
    int parentId;
    int authorId;
    String author;
    String text;
    long age;       // seconds since posting
    int depth;
    int replyCount;
}
