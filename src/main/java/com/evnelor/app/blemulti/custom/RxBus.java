/*
 * One static instance wraps a PublishSubject in a SerializedSubject, so several threads may call
 * post. toObservable delivers only the events of that class or its subclasses that are posted
 * after the subscription.
 */
package com.evnelor.app.blemulti.custom;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * App-wide events: what is posted reaches the subscribers of its type.
 */
public class RxBus {
    private static final RxBus DEFAULT = new RxBus();
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> type) {
        return bus.ofType(type);
    }
}
