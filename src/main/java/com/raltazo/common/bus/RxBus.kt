/*
 * App-wide event bus: post pushes any object into a PublishSubject and toObservable filters by
 * class, so late subscribers miss earlier events.
 */
package com.raltazo.common.bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

object RxBus {

    private val bus: PublishSubject<Any> = PublishSubject.create()

    fun post(event: Any) {
        bus.onNext(event)
    }

    // 根据传递的 type 类型返回特定类型的被观察者
    fun <T> toObservable(type: Class<T>): Observable<T> = bus.ofType(type)
}
