/*
 * Sets up one throwaway environment per test: a temp directory with the source tree under tree and
 * the database, search index and compiler database under index, wired into a SymbolKinds store and
 * a SourceIndexer. Tests write files through write, run index synchronously, then query the store,
 * for example through id and callEdge. The constructor arguments go straight to the schema and the
 * indexer. close releases the search backend and the database and then deletes the whole
 * directory, so each test wraps the fixture in use { }.
 */
package app.indexer

import com.altatix.client.response.FlowEdge
import com.altatix.codeindexer.IndexOutcome
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlinx.coroutines.runBlocking

/** A temporary tree and index folder, opened the way the example opens them. */
internal class IndexFixture(
    providers: List<SchemaDefinition> = emptyList(),
    sliceSize: Int = 256,
    aheadCount: Int = 8,
    tracker: ChangeTracker = ChangeTracker(),
) : AutoCloseable {
    val dir: Path = Files.createTempDirectory("indexer-test")
    val root: Path = dir.resolve("tree")
    /**
     * The schema is built from the same providers that SourceIndexer receives.
     */
    val database = SqliteDatabase.open(dir.resolve("index/index.db"), DatabaseSchema.buildSchema(providers))
    val backend = ChunkIndex(dir.resolve("index/search"))
    val compiler = SymbolIndex(dir.resolve("index/compiler.db"))
    val store = SymbolKinds(database, compiler)
    val indexer = SourceIndexer(store, backend, providers, sliceSize, tracker, aheadCount)
    val stages = ArrayList<String>()
    /**
     * Each write moves this clock forward by one second and stamps the file with it, so mtimes
     * strictly increase across writes whatever the real time.
     */
    private var clock = 1_700_000_000_000L

    /** Writes a file with a fresh mtime, so that even a same-size edit is seen. */
    fun write(path: String, text: String) {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        // trimIndent strips the common indentation of the triple-quoted samples and one trailing
        // newline is added, so a file's bytes do not depend on how its text was indented in the
        // source.
        Files.writeString(file, text.trimIndent() + "\n")
        clock += 1000
        Files.setLastModifiedTime(file, FileTime.fromMillis(clock))
    }

    fun delete(path: String) = Files.delete(root.resolve(path))

    fun writeSample() = SAMPLE.forEach { (path, text) -> write(path, text) }

    /**
     * The default reporter appends every stage name to stages; a test that passes its own reporter
     * leaves stages empty. runBlocking makes the suspending index call finish before this returns.
     */
    fun index(
        fullScan: Boolean = false,
        selected: List<String> = emptyList(),
        reporter: Reporter = Reporter { stage, _, _ -> stages += stage },
    ): IndexOutcome = runBlocking { indexer.index(root, fullScan, selected, reporter) }

    /**
     * A new StringInterner is made on each call, and every call reads the flow edges from the
     * store again.
     */
    fun edges(): List<FlowEdge> = store.getFlowEdges(StringInterner())

    /** The id of the symbol [name] (owned by [owner]) in [path]. */
    fun id(path: String, name: String, owner: String? = null): String =
        store.getSymbolsInFile(path).single { it.name == name && (owner == null || it.owner == owner) }.id

    /**
     * Null when no call edge joins the two symbols or more than one does; id() throws if either
     * symbol is missing from its file.
     */
    fun callEdge(fromPath: String, from: String, toPath: String, to: String): FlowEdge? =
        edges().singleOrNull { it.type == "call" && it.fromId == id(fromPath, from) && it.toId == id(toPath, to) }

    /**
     * The backend and the database are closed before their files are deleted.
     */
    override fun close() {
        backend.close()
        database.close()
        dir.toFile().deleteRecursively()
    }

    /**
     * SAMPLE keys are paths under root, and writeSample writes them all; the texts hold several
     * cross-file calls and constructions in each parsed family.
     */
    companion object {
        /** A small tree in the five parsed language families, and a markup file that is not parsed. */
        val SAMPLE = mapOf(
            "src/app/model/User.kt" to """
                package app.model

                data class User(val id: Int)
            """,
            "src/app/Repo.kt" to """
                package app

                import app.model.User

                class Repo(val name: String) {
                    fun save(user: User): Boolean {
                        if (user.id > 0) {
                            return store(user)
                        }
                        return false
                    }

                    private fun store(user: User) = true
                }
            """,
            "src/app/Service.kt" to """
                package app

                import app.model.User

                @Deprecated("old")
                class Service : Base() {
                    fun run(repo: Repo) {
                        val user = User(1)
                        repo.save(user)
                        helper()
                    }
                }

                open class Base

                fun helper() {
                    println("help")
                }
            """,
            "src/app/Main.java" to """
                package app;

                import app.model.User;

                public class Main extends Base {
                    private final Repo repo;

                    public Main(Repo repo) {
                        this.repo = repo;
                    }

                    public void start() {
                        User u = new User(2);
                        repo.save(u);
                    }
                }
            """,
            "web/util.ts" to """
                export function format(x: number): string {
                  return String(x);
                }

                export class Printer {
                  print(value: number) {
                    console.log(format(value));
                  }
                }
            """,
            "web/main.ts" to """
                import { format, Printer } from './util';

                function main() {
                  const p = new Printer();
                  p.print(3);
                  format(4);
                }
            """,
            "py/pkg/models.py" to """
                class Account:
                    def __init__(self, owner):
                        self.owner = owner

                    def deposit(self, amount):
                        return self.check(amount)

                    def check(self, amount):
                        return amount > 0
            """,
            "py/app.py" to """
                from pkg.models import Account

                def open_account(name):
                    acc = Account(name)
                    acc.deposit(10)
                    return acc
            """,
            "go/util/strings.go" to """
                package util

                type Buffer struct {
                	text string
                }

                func Reverse(s string) string {
                	return s
                }
            """,
            "go/main.go" to """
                package main

                import "example.com/go/util"

                type Server struct {
                	buf util.Buffer
                }

                func (s *Server) Start() {
                	util.Reverse("x")
                	s.stop()
                }

                func (s *Server) stop() {}
            """,
            "web/App.vue" to """
                <template><div/></template>
            """,
        )
    }
}
