/*
 * Native side of CurlJava: performs one HTTP request with libcurl and answers in JSON, the same
 * way HostParser answers a DNS lookup.
 * reqInfo: {"Url": "...", "Timeout": seconds (optional)}
 * result:  {"Code": HTTP status, "Info": response body, "Time": total ms} or {"ErrMsg": "..."}
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>
#include <cjson/cJSON.h>

typedef struct {
    char *data;
    size_t size;
} Body;

static size_t write_body(char *ptr, size_t size, size_t nmemb, void *userdata) {
    Body *body = (Body *) userdata;
    size_t length = size * nmemb;
    char *data = realloc(body->data, body->size + length + 1);
    if (data == NULL) {
        return 0;
    }
    memcpy(data + body->size, ptr, length);
    body->data = data;
    body->size += length;
    body->data[body->size] = '\0';
    return length;
}

static void do_request(const char *req_info, cJSON *result) {
    cJSON *request = cJSON_Parse(req_info);
    cJSON *url = cJSON_GetObjectItemCaseSensitive(request, "Url");
    if (!cJSON_IsString(url)) {
        cJSON_AddStringToObject(result, "ErrMsg", request == NULL ? "request info is not JSON" : "no Url in request info");
        cJSON_Delete(request);
        return;
    }
    cJSON *timeout = cJSON_GetObjectItemCaseSensitive(request, "Timeout");

    Body body = {calloc(1, 1), 0};
    char err[CURL_ERROR_SIZE] = "";
    CURL *curl = curl_easy_init();
    curl_easy_setopt(curl, CURLOPT_URL, url->valuestring);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(curl, CURLOPT_ERRORBUFFER, err);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, write_body);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &body);
    if (cJSON_IsNumber(timeout)) {
        curl_easy_setopt(curl, CURLOPT_TIMEOUT, (long) timeout->valuedouble);
    }
    CURLcode code = curl_easy_perform(curl);
    if (code != CURLE_OK) {
        cJSON_AddStringToObject(result, "ErrMsg", err[0] ? err : curl_easy_strerror(code));
    } else {
        long status = 0;
        double total = 0;
        curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
        curl_easy_getinfo(curl, CURLINFO_TOTAL_TIME, &total);
        cJSON_AddNumberToObject(result, "Code", status);
        cJSON_AddStringToObject(result, "Info", body.data);
        cJSON_AddNumberToObject(result, "Time", total * 1000);
    }
    curl_easy_cleanup(curl);
    free(body.data);
    cJSON_Delete(request);
}

JNIEXPORT jstring JNICALL
Java_com_dorriro_fluttercurlplugin_CurlJava_doCURLRequest(JNIEnv *env, jobject thiz, jstring s) {
    const char *req_info = (*env)->GetStringUTFChars(env, s, NULL);
    cJSON *result = cJSON_CreateObject();
    do_request(req_info, result);
    (*env)->ReleaseStringUTFChars(env, s, req_info);
    char *text = cJSON_PrintUnformatted(result);
    jstring answer = (*env)->NewStringUTF(env, text);
    free(text);
    cJSON_Delete(result);
    return answer;
}
