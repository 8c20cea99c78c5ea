/* Stand-in for the product's helpdesk JNI library libhelpdesk.so (HelpDeskNative.forwardAndHandleRequest): answers from /proc. */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define OUT_SIZE (256 * 1024)

static char logLevel[32] = "INFO";

/* the counters LbMetrics compares with: zero at first, i.e. since boot */
static struct {
   unsigned long long cpuBusy, cpuTotal;
   unsigned long long reads, readMs, writes, writeMs, queueMs;
   double ms;
} prev;

/* the text of <name>...</name> in the request, entities decoded; 0 when absent or empty */
static int field(const char *xml, const char *name, char *value, size_t size) {
   char openTag[128], closeTag[128];
   snprintf(openTag, sizeof(openTag), "<%s>", name);
   snprintf(closeTag, sizeof(closeTag), "</%s>", name);
   const char *start = strstr(xml, openTag);
   const char *end = start ? strstr(start, closeTag) : NULL;
   if (end == NULL) {
      return 0;
   }
   static const char *entities[][2] = {{"&lt;", "<"}, {"&gt;", ">"}, {"&amp;", "&"}, {"&quot;", "\""}, {"&apos;", "'"}};
   size_t n = 0;
   for (const char *p = start + strlen(openTag); p < end && n + 1 < size; p++) {
      char c = *p;
      for (size_t i = 0; c == '&' && i < sizeof(entities) / sizeof(entities[0]); i++) {
         if (strncmp(p, entities[i][0], strlen(entities[i][0])) == 0) {
            c = entities[i][1][0];
            p += strlen(entities[i][0]) - 1;
         }
      }
      value[n++] = c;
   }
   value[n] = '\0';
   return n > 0;
}

/* appends text to out, escaped for XML */
static void appendEscaped(char *out, const char *text) {
   size_t n = strlen(out);
   for (; *text && n + 8 < OUT_SIZE; text++) {
      const char *e = *text == '<' ? "&lt;" : *text == '>' ? "&gt;" : *text == '&' ? "&amp;" : NULL;
      if (e) {
         strcpy(out + n, e);
         n += strlen(e);
      } else if ((unsigned char)*text >= 0x20) {
         out[n++] = *text;
      }
   }
   out[n] = '\0';
}

static void element(char *out, const char *name, const char *text) {
   snprintf(out + strlen(out), OUT_SIZE - strlen(out), "<%s>", name);
   appendEscaped(out, text);
   snprintf(out + strlen(out), OUT_SIZE - strlen(out), "</%s>", name);
}

static double nowMs(void) {
   struct timespec ts;
   clock_gettime(CLOCK_BOOTTIME, &ts);
   return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static double ratio(unsigned long long part, unsigned long long whole) {
   return whole == 0 ? 0 : (double)part / whole;
}

/* <LB>: CPU and memory use in percent, disk read/write latency in ms and the queue length, since the previous call */
static void lbMetrics(char *out) {
   unsigned long long v[8] = {0}, busy, total = 0;
   FILE *f = fopen("/proc/stat", "r");
   if (f) {
      if (fscanf(f, "cpu %llu %llu %llu %llu %llu %llu %llu %llu", &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]) < 4) {
         memset(v, 0, sizeof(v));
      }
      fclose(f);
   }
   for (int i = 0; i < 8; i++) {
      total += v[i];
   }
   busy = total - v[3] - v[4];

   unsigned long long memTotal = 0, memAvailable = 0, kb;
   char line[512], key[64];
   f = fopen("/proc/meminfo", "r");
   while (f && fgets(line, sizeof(line), f)) {
      if (sscanf(line, "%63[^:]: %llu", key, &kb) == 2) {
         if (strcmp(key, "MemTotal") == 0) memTotal = kb;
         if (strcmp(key, "MemAvailable") == 0) memAvailable = kb;
      }
   }
   if (f) fclose(f);

   /* whole disks only (those with a device under /sys/block), no partitions, loop or zram */
   unsigned long long reads = 0, readMs = 0, writes = 0, writeMs = 0, queueMs = 0;
   f = fopen("/proc/diskstats", "r");
   while (f && fgets(line, sizeof(line), f)) {
      char name[64], path[160];
      unsigned long long s[11];
      if (sscanf(line, "%*u %*u %63s %llu %llu %llu %llu %llu %llu %llu %llu %llu %llu %llu", name,
                 &s[0], &s[1], &s[2], &s[3], &s[4], &s[5], &s[6], &s[7], &s[8], &s[9], &s[10]) != 12) {
         continue;
      }
      snprintf(path, sizeof(path), "/sys/block/%s/device", name);
      if (access(path, F_OK) == 0) {
         reads += s[0]; readMs += s[3]; writes += s[4]; writeMs += s[7]; queueMs += s[10];
      }
   }
   if (f) fclose(f);
   double ms = nowMs();

   snprintf(out, OUT_SIZE, "<LB><cpuUsage>%.2f</cpuUsage><memUsage>%.2f</memUsage><diskRead>%.2f</diskRead>"
            "<diskWrite>%.2f</diskWrite><diskQueue>%.2f</diskQueue></LB>",
            100 * ratio(busy - prev.cpuBusy, total - prev.cpuTotal),
            100 * ratio(memTotal - memAvailable, memTotal),
            ratio(readMs - prev.readMs, reads - prev.reads),
            ratio(writeMs - prev.writeMs, writes - prev.writes),
            ms > prev.ms ? (queueMs - prev.queueMs) / (ms - prev.ms) : 0);
   prev.cpuBusy = busy; prev.cpuTotal = total;
   prev.reads = reads; prev.readMs = readMs; prev.writes = writes; prev.writeMs = writeMs; prev.queueMs = queueMs;
   prev.ms = ms;
}

/* <PROCESSES>: the user's processes with their CPU use (percent since start) and memory (resident KB) */
static void userProcesses(char *out, const char *opcode, const char *user, const char *display) {
   struct passwd *pw = getpwnam(user);
   if (pw == NULL) {
      snprintf(out, OUT_SIZE, "<ERROR>");
      appendEscaped(out, "No user ");
      appendEscaped(out, user);
      appendEscaped(out, " on this machine for opcode ");
      appendEscaped(out, opcode);
      strcat(out, "</ERROR>");
      return;
   }
   snprintf(out, OUT_SIZE, "<PROCESSES>");
   element(out, "opcode", opcode);
   element(out, "username", user);
   element(out, "display", display);
   long ticks = sysconf(_SC_CLK_TCK), pageKb = sysconf(_SC_PAGESIZE) / 1024;
   double uptime = 0;
   FILE *f = fopen("/proc/uptime", "r");
   if (f) {
      if (fscanf(f, "%lf", &uptime) != 1) uptime = 0;
      fclose(f);
   }
   DIR *proc = opendir("/proc");
   struct dirent *d;
   while (proc && (d = readdir(proc)) != NULL && strlen(out) + 512 < OUT_SIZE) {
      char path[300], buf[1024], name[64] = "";
      struct stat st;
      if (!isdigit((unsigned char)d->d_name[0])) continue;
      snprintf(path, sizeof(path), "/proc/%s", d->d_name);
      if (stat(path, &st) != 0 || st.st_uid != pw->pw_uid) continue;
      snprintf(path, sizeof(path), "/proc/%s/stat", d->d_name);
      f = fopen(path, "r");
      if (f == NULL) continue;
      size_t n = fread(buf, 1, sizeof(buf) - 1, f);
      fclose(f);
      buf[n] = '\0';
      char *lp = strchr(buf, '('), *rp = strrchr(buf, ')');
      unsigned long long utime, stime, start;
      long rss;
      if (lp == NULL || rp == NULL || sscanf(rp + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %llu %llu "
                                                  "%*d %*d %*d %*d %*d %*d %llu %*u %ld", &utime, &stime, &start, &rss) != 4) {
         continue;
      }
      snprintf(name, sizeof(name), "%.*s", (int)(rp - lp - 1), lp + 1);
      double seconds = uptime - (double)start / ticks;
      char value[64];
      strcat(out, "<process>");
      element(out, "pid", d->d_name);
      element(out, "name", name);
      snprintf(value, sizeof(value), "%.2f", seconds > 0 ? 100.0 * (utime + stime) / ticks / seconds : 0);
      element(out, "cpu", value);
      snprintf(value, sizeof(value), "%ld", rss * pageKb);
      element(out, "memory", value);
      strcat(out, "</process>");
   }
   if (proc) closedir(proc);
   strcat(out, "</PROCESSES>");
}

static void handle(const char *request, char *out) {
   char opcode[128], value[256], display[64] = "";
   if (!field(request, "opcode", opcode, sizeof(opcode))) {
      snprintf(out, OUT_SIZE, "<ERROR>No opcode</ERROR>");
   } else if (!strcmp(opcode, "StartCollector") || !strcmp(opcode, "StopCollector") || !strcmp(opcode, "LogoutDesktop")) {
      snprintf(out, OUT_SIZE, "<SUCCESS>%s</SUCCESS>", opcode);
   } else if (!strcmp(opcode, "StartvGPUMemoryCollector")) {
      snprintf(out, OUT_SIZE, "<ERROR>No vGPU on this machine</ERROR>");
   } else if (!strcmp(opcode, "SetLogLevel")) {
      if (field(request, "loglevel", value, sizeof(logLevel))) {
         strcpy(logLevel, value);
         snprintf(out, OUT_SIZE, "<SUCCESS>%s</SUCCESS>", opcode);
      } else {
         snprintf(out, OUT_SIZE, "<ERROR>No loglevel for SetLogLevel</ERROR>");
      }
   } else if (!strcmp(opcode, "GetLogLevel")) {
      out[0] = '\0';
      element(out, "LOGLEVEL", logLevel);
   } else if (!strcmp(opcode, "LbMetrics")) {
      lbMetrics(out);
   } else if (field(request, "username", value, sizeof(value))) {
      field(request, "display", display, sizeof(display));
      userProcesses(out, opcode, value, display);
   } else {
      strcpy(out, "<ERROR>No user of the session for opcode ");
      appendEscaped(out, opcode);
      strcat(out, "</ERROR>");
   }
}

JNIEXPORT jstring JNICALL
Java_com_vmware_vdi_agent_standalone_utility_HelpDeskNative_forwardAndHandleRequest(JNIEnv *env, jclass cls, jstring request) {
   if (request == NULL) {
      return (*env)->NewStringUTF(env, "<ERROR>No request</ERROR>");
   }
   const char *text = (*env)->GetStringUTFChars(env, request, NULL);
   char *out = calloc(1, OUT_SIZE);
   if (text == NULL || out == NULL) {
      free(out);
      return NULL;
   }
   handle(text, out);
   (*env)->ReleaseStringUTFChars(env, request, text);
   jstring answer = (*env)->NewStringUTF(env, out);
   free(out);
   return answer;
}
