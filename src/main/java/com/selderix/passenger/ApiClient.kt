/*
 * Wraps the passenger service's HTTP endpoints as asynchronous calls on one shared companion
 * object. Each public method builds a JSON object from its arguments, posts it to BASE_URL plus an
 * endpoint path through the single OkHttpClient, and runs that blocking exchange on a four-thread
 * pool so the caller returns at once. The vehicle-type list is the one exception, sent as a GET
 * with no body. The result comes back through ApiCallback: the raw body text for a 2xx reply, or a
 * fixed message for any other status or any exception. Callbacks therefore run on pool threads,
 * and no request may be submitted after shutdownExecutor.
 */
package com.selderix.passenger

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Holds no instance state, since every member sits in the companion, so callers write
 * ApiClient.loginWithPassword(...) without constructing anything.
 */
class ApiClient {

    /**
     * Normally one of the two methods runs per request, on one of the executor's worker threads
     * rather than the caller's, so any UI work must be handed back to the main thread by the
     * implementer. This is a plain interface, not a fun interface, so callers pass an object
     * expression rather than a lambda.
     */
    interface ApiCallback {
        /**
         * Receives the whole response body decoded as one string. The client never inspects it, so
         * any application-level status carried inside a 2xx reply has to be checked by the
         * implementer.
         */
        fun onSuccess(response: String)
        /**
         * Receives only a fixed human-readable message chosen per endpoint. The HTTP status code,
         * any server body and the exception are not passed on.
         */
        fun onFailure(error: String)
    }

    /**
     * All state here is process-wide: one client, one pool and one media type serve every call
     * from every screen.
     */
    companion object {
        /**
         * A custom getter, so the system property is read on every request and a change takes
         * effect on the next call. When the property is unset, the default is used. Paths are
         * appended as "/name", so the base must not end in a slash or the URL gets a double slash.
         */
        private val BASE_URL: String get() = System.getProperty("passenger.api_base_url", "https://www.passenger-service.example")
        /**
         * Shared so that every request reuses one connection pool. A connect longer than 5
         * seconds, or a read or write stalling over 10 seconds, throws an IOException inside the
         * worker, which the catch blocks turn into onFailure.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
        /**
         * Four threads cap how many requests run at once. For example, with six calls issued
         * together, four run and two wait in the pool's unbounded queue until a thread frees up.
         * The threads stay alive until shutdownExecutor is called.
         */
        private val executor: ExecutorService = Executors.newFixedThreadPool(4)
        /**
         * Parsed once and non-null because the literal is well formed. Its charset makes
         * toRequestBody encode the JSON text as UTF-8, so non-ASCII names, remarks and messages
         * reach the server intact.
         */
        private val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

        /**
         * Lets tasks already queued finish but makes the pool refuse new work. Any API method
         * called afterwards throws RejectedExecutionException on the caller's thread, outside the
         * try blocks, so no callback runs. Call it only once no further requests will be made; it
         * cannot be undone because executor is a val.
         */
        fun shutdownExecutor() {
            executor.shutdown()
        }

        // 获取验证码
        fun getVerificationCode(phone: String, callback: ApiCallback) {
            // The method returns at once; everything inside this block runs later on a worker
            // thread, in queue order with other pending calls.
            executor.execute {
                try {
                    // The role is fixed to passenger here, unlike the login and registration
                    // calls, which take type from the caller.
                    val json = JSONObject().apply {
                        put("phone", phone)
                        put("type", "passenger")
                    }.toString()

                val requestBody = json.toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/getVerificationCode")
                    .post(requestBody)
                    .build()

                // execute blocks this worker until the response headers arrive or a timeout fires.
                // A refused connection or a failed host lookup throws and jumps straight to the
                // catch.
                val response = client.newCall(request).execute()
                // isSuccessful is true only for status 200 through 299. Any other status, such as
                // 400 or 500, takes the else branch even when the server sent an explanatory body.
                if (response.isSuccessful && response.body != null) {
                    // string reads the entire body into memory and closes the response, so this
                    // path needs no explicit close.
                    callback.onSuccess(response.body!!.string())
                } else {
                    // The body is never read on this path, so closing here is what releases the
                    // connection back to OkHttp's pool.
                    response.close()
                    callback.onFailure("获取验证码失败")
                }
            } catch (e: Exception) {
                // Every exception type is caught, including one thrown by the callback itself. If
                // onSuccess throws, onFailure then runs for the same request.
                e.printStackTrace()
                // One network message covers timeouts, unreachable hosts and JSON errors alike,
                // because the exception is never inspected.
                callback.onFailure("无法连接到服务器，请检查网络或服务端是否启动")
            }
            }
        }

        // 密码登录
        fun loginWithPassword(phone: String, password: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // The password goes into the body exactly as given; this client applies no
                    // trimming or transformation.
                    val json = JSONObject().apply {
                        put("phone", phone)
                        put("password", password)
                        // type is forwarded unchanged, and which values are accepted is decided
                        // outside this class.
                        put("type", type)
                    }.toString()

                val requestBody = json.toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/loginWithPassword")
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    // Both login methods use the same text for every non-2xx status, so a rejected
                    // credential and a server error look identical to the caller.
                    callback.onFailure("登录失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFailure("无法连接到服务器，请检查网络或服务端是否启动")
            }
            }
        }

        // 验证码登录
        fun loginWithVerificationCode(phone: String, verificationCode: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val json = JSONObject().apply {
                        put("phone", phone)
                        // Uses the snake_case key verification_code, the same key the registration
                        // calls use for the code.
                        put("verification_code", verificationCode)
                        put("type", type)
                    }.toString()

                val requestBody = json.toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/loginWithVerificationCode")
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("登录失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFailure("无法连接到服务器，请检查网络或服务端是否启动")
            }
            }
        }

        // 获取邮箱验证码
        fun getEmailVerificationCode(phone: String, email: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // Sends phone and email together. Apart from the endpoint path, the email key
                    // is what separates this body from getVerificationCode's, along with the
                    // caller-supplied type instead of a fixed one.
                    val json = JSONObject().apply {
                        put("phone", phone)
                        put("email", email)
                        put("type", type)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/getEmailVerificationCode")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        // Reuses getVerificationCode's failure text, so the message alone does not
                        // tell a caller which kind of code request failed.
                        callback.onFailure("获取验证码失败")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFailure("无法连接到服务器，请检查网络或服务端是否启动")
                }
            }
        }

        // 注册 - 账号密码注册
        fun registerWithPassword(phone: String, name: String, password: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // Four fields, all strings. Name and password are sent as given, without
                    // length or format checks here.
                    val json = JSONObject().apply {
                        put("phone", phone)
                        put("name", name)
                        put("password", password)
                        put("type", type)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/registerWithPassword")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("注册失败")
                    }
                } catch (e: Exception) {
                    // From this method on, the catch blocks neither print the stack trace nor use
                    // the longer network message. The exception is dropped and only this short
                    // text reaches the caller.
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 注册 - 邮箱验证码注册
        fun registerWithEmailCode(phone: String, email: String, name: String, verificationCode: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // Combines the email from getEmailVerificationCode with the code it produced.
                    // Phone, email, name, code and type are all sent in one body.
                    val json = JSONObject().apply {
                        put("phone", phone)
                        put("email", email)
                        put("name", name)
                        put("verification_code", verificationCode)
                        put("type", type)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/registerWithEmailCode")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("注册失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 注册 - 验证码注册
        fun registerWithVerificationCode(phone: String, name: String, verificationCode: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // Differs from registerWithEmailCode's body only by the missing email key, so
                    // the code is matched against the phone alone as far as this body shows.
                    val json = JSONObject().apply {
                        put("phone", phone)
                        put("name", name)
                        put("verification_code", verificationCode)
                        put("type", type)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/registerWithVerificationCode")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("注册失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 获取车型列表
        fun getVehicleTypes(callback: ApiCallback) {
            executor.execute {
                try {
                    // The only request without a body: a GET with no query parameters, built with
                    // no per-caller data.
                    val request = Request.Builder()
                        .url("$BASE_URL/getVehicleTypes")
                        .get()
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取车型列表失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 获取费用估算（乘客端）
        fun getPriceQuote(distance: Long, vehicleType: String, orderType: String,
                          cargoWeight: Float, passengerCount: Int, callback: ApiCallback) {
            executor.execute {
                try {
                    val json = JSONObject().apply {
                        // distance is a Long and goes out as a JSON integer. Its unit is whatever
                        // the server expects; nothing here converts it.
                        put("distance", distance)
                        put("vehicle_type", vehicleType)
                        put("order_type", orderType)
                        // A Float weight is sent as a JSON number. For example,
                        // getPriceQuote(12000, "x", "y", 0f, 2, cb) posts distance 12000,
                        // vehicle_type "x", order_type "y", cargo_weight 0 and passenger_count 2.
                        put("cargo_weight", cargoWeight)
                        put("passenger_count", passengerCount)
                    }.toString()
                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/getPriceQuote")
                        .post(requestBody)
                        .build()
                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取价格失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 创建乘客端行程单
        fun createPassengerOrder(
            passengerId: String,
            startLocation: String,
            startLat: Double,
            startLng: Double,
            endLocation: String,
            endLat: Double,
            endLng: Double,
            orderType: String,
            vehicleType: String,
            passengerCount: Int,
            cargoLength: Float,
            cargoWidth: Float,
            cargoHeight: Float,
            cargoWeight: Float,
            startTime: String,
            realOrder: Boolean,
            remark: String = "",
            distance: Long = 0L,
            callback: ApiCallback
        ) {
            executor.execute {
                try {
                    // Eighteen fields are sent every time. remark and distance always appear, as
                    // an empty string and 0 when the defaults apply. Because callback follows
                    // those defaulted parameters, a caller that skips them must pass callback by
                    // name.
                    val json = JSONObject().apply {
                        put("passenger_id", passengerId)
                        put("start_location", startLocation)
                        // put with a Double throws JSONException for NaN or infinite values. The
                        // catch below reports that as a connection failure, so a bad coordinate
                        // never reaches the server.
                        put("start_lat", startLat)
                        put("start_lng", startLng)
                        put("end_location", endLocation)
                        put("end_lat", endLat)
                        put("end_lng", endLng)
                        put("order_type", orderType)
                        // The vehicleType parameter is sent under selected_vehicle_type here,
                        // whereas getPriceQuote sends it as vehicle_type. Renaming either key
                        // changes what the server receives.
                        put("selected_vehicle_type", vehicleType)
                        put("passenger_count", passengerCount)
                        put("cargo_length", cargoLength)
                        put("cargo_width", cargoWidth)
                        put("cargo_height", cargoHeight)
                        put("cargo_weight", cargoWeight)
                        // startTime is forwarded as an opaque string; this client does not check
                        // its format.
                        put("start_time", startTime)
                        // Becomes a JSON boolean true or false, unlike auto_confirm in
                        // updatePassengerSettings, which is sent as 1 or 0.
                        put("real_order", realOrder)
                        put("distance", distance)
                        put("remark", remark)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/createPassengerOrder")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("创建行程单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 更新乘客位置
        fun updateLocation(passengerId: String, lat: Double, lng: Double, callback: ApiCallback) {
            // Every call is a separate task. When positions are sent in quick succession, up to
            // four can be in flight at once and may finish in any order, so the server can receive
            // an older position after a newer one.
            executor.execute {
                try {
                    val json = JSONObject().apply {
                        put("passenger_id", passengerId)
                        // A NaN or infinite latitude or longitude makes put throw, which ends in
                        // onFailure without any request being sent.
                        put("lat", lat)
                        put("lng", lng)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/updatePassengerLocation")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("更新位置失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 乘客确认行程单
        fun confirmOrder(orderId: String, orderType: String, passengerId: String, driverId: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // The parameter order is orderId, orderType, passengerId, driverId.
                    // confirmPickup and rejectOrder instead take driverId before passengerId, and
                    // since all four are Strings, a swapped call still compiles.
                    val json = JSONObject().apply {
                        put("order_id", orderId)
                        put("order_type", orderType)
                        put("passenger_id", passengerId)
                        put("driver_id", driverId)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/confirmOrder")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("确认行程单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 确认上车
        fun confirmPickup(orderId: String, orderType: String, driverId: String, passengerId: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // The body has the same four keys as confirmOrder and rejectOrder; only the
                    // endpoint path and the failure text differ.
                    val json = JSONObject().apply {
                        put("order_id", orderId)
                        put("order_type", orderType)
                        put("driver_id", driverId)
                        put("passenger_id", passengerId)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/confirmPickup")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("确认上车失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 乘客拒绝行程单
        fun rejectOrder(orderId: String, orderType: String, driverId: String, passengerId: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // Takes the same argument order as confirmPickup (driverId before passengerId)
                    // and builds the same body, posted to a different path.
                    val json = JSONObject().apply {
                        put("order_id", orderId)
                        put("order_type", orderType)
                        put("driver_id", driverId)
                        put("passenger_id", passengerId)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/rejectOrder")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("拒绝行程单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 取消行程单
        fun cancelOrder(orderId: String, passengerId: String, userType: String, orderType: String, driverId: String = "", callback: ApiCallback) {
            executor.execute {
                try {
                    // driverId defaults to an empty string and is still put, so the server gets
                    // driver_id "" rather than no key. sendMessage, by contrast, omits sender_name
                    // when it is empty. Skipping driverId means passing callback by name.
                    val json = JSONObject().apply {
                        put("order_id", orderId)
                        put("order_type", orderType)
                        put("user_type", userType)
                        put("passenger_id", passengerId)
                        put("driver_id", driverId)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/cancelOrder")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("取消行程单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 发送消息
        fun sendMessage(orderId: String, senderId: String, receiverId: String, content: String, senderType: String, receiverType: String, senderName: String = "", callback: ApiCallback) {
            executor.execute {
                try {
                    val json = JSONObject().apply {
                        put("order_id", orderId)
                        put("sender_id", senderId)
                        put("receiver_id", receiverId)
                        put("content", content)
                        put("sender_type", senderType)
                        put("receiver_type", receiverType)
                        // An empty senderName leaves the key out entirely. For example, senderName
                        // "" produces six keys, and any non-empty name produces seven.
                        if (senderName.isNotEmpty()) put("sender_name", senderName)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/sendMessage")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("发送消息失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 获取消息列表
        fun getMessages(userId: String, orderId: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // Keyed by user_id rather than passenger_id, like deleteAccount, so the same
                    // call shape serves whichever user id the caller holds.
                    val json = JSONObject().apply {
                        put("user_id", userId)
                        put("order_id", orderId)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/getMessages")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取消息失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 获取乘客在线行程单
        fun getPassengerOrders(passengerId: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // A body with a single key; getPassengerHistoryOrders sends the identical body
                    // to a different path.
                    val json = JSONObject().apply {
                        put("passenger_id", passengerId)
                    }.toString()
                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/getPassengerOrders")
                        .post(requestBody)
                        .build()
                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取在线行程单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 获取乘客历史行程单
        fun getPassengerHistoryOrders(passengerId: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val json = JSONObject().apply {
                        // Same single-key body as getPassengerOrders. Only the endpoint and the
                        // failure text separate active orders from history.
                        put("passenger_id", passengerId)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/getPassengerHistoryOrders")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取历史行程单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 提交行程单评价
        fun submitPassengerRating(orderId: String, passengerId: String, driverId: String, rating: Int, comment: String, orderType: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val json = JSONObject().apply {
                        put("order_id", orderId)
                        put("passenger_id", passengerId)
                        put("driver_id", driverId)
                        // rating is an Int sent as a JSON integer with no range check in this
                        // client. comment is sent even when empty.
                        put("rating", rating)
                        put("comment", comment)
                        put("order_type", orderType)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/submitPassengerRating")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("评价行程单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 更新乘客设置
        fun updatePassengerSettings(passengerId: String, autoConfirm: Boolean, callback: ApiCallback) {
            executor.execute {
                try {
                    val json = JSONObject().apply {
                        put("passenger_id", passengerId)
                        // Encoded as 1 or 0 rather than a JSON boolean. For example, autoConfirm =
                        // true sends passenger_id plus auto_confirm 1.
                        put("auto_confirm", if (autoConfirm) 1 else 0)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/updatePassengerSettings")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("更新设置失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 退出登录
        fun logout(passengerId: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // Only notifies the server. This class keeps no session, token or cookie
                    // state, so there is nothing local to clear here.
                    val json = JSONObject().apply {
                        put("passenger_id", passengerId)
                        put("type", type)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/logout")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("退出登录失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 注销账号
        fun deleteAccount(userId: String, userType: String, callback: ApiCallback) {
            executor.execute {
                try {
                    // Uses the generic user_id and user_type keys instead of passenger-specific
                    // ones, so the caller decides which role is being deleted.
                    val json = JSONObject().apply {
                        put("user_id", userId)
                        put("user_type", userType)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/deleteAccount")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("注销账号失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 获取订单状态更新（乘客端）
        fun getOrderStatusUpdates(passengerId: String, lastUpdateTime: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val json = JSONObject().apply {
                        // passengerId is sent as user_id, and user_type is fixed to passenger, so
                        // this call serves only the passenger role. lastUpdateTime is forwarded as
                        // given, with no parsing or format check.
                        put("user_id", passengerId)
                        put("user_type", "passenger")
                        put("last_update_time", lastUpdateTime)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/getOrderStatusUpdates")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取行程单状态更新失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 根据ID获取行程单详情
        fun getOrderById(orderId: String, orderType: String = "passenger", callback: ApiCallback) {
            executor.execute {
                try {
                    // orderType defaults to passenger. Because callback comes last, a caller
                    // relying on the default writes getOrderById(id, callback = cb).
                    val json = JSONObject().apply {
                        put("order_id", orderId)
                        put("order_type", orderType)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/getOrderById")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取行程单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 获取附近可用司机
        fun getAvailableDrivers(lat: Double, lng: Double, radius: Double, callback: ApiCallback) {
            executor.execute {
                try {
                    val json = JSONObject().apply {
                        put("lat", lat)
                        put("lng", lng)
                        // All three values are Doubles, so a NaN or infinite radius or coordinate
                        // makes put throw and the call ends in onFailure. The radius unit is not
                        // fixed by this code.
                        put("radius", radius)
                    }.toString()

                    val requestBody = json.toRequestBody(JSON)
                    val request = Request.Builder()
                        .url("$BASE_URL/getAvailableDrivers")
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        // As with every method, only this fixed text reaches the caller. An empty
                        // driver list in a 2xx reply still arrives through onSuccess.
                        callback.onFailure("获取可用驾驶员信息失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
    }
}
