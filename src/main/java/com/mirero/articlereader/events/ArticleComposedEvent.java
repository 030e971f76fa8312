/*
 * Carries one Article, set at construction and read back through getArticle.
 */
package com.mirero.articlereader.events;

import com.mirero.articlereader.model.Article;

public class ArticleComposedEvent {
    Article mArticle;

    public ArticleComposedEvent(Article article) {
        mArticle = article;
    }

    public Article getArticle() {
        return mArticle;
    }
}
