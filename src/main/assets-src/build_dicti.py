# Builds ../assets/Dicti.db.zip (one entry, Dicti.db) from Dicti.sql.
import os, sqlite3, zipfile
here = os.path.dirname(os.path.abspath(__file__))
db = os.path.join(here, 'Dicti.db')
if os.path.exists(db):
    os.remove(db)
con = sqlite3.connect(db)
con.executescript(open(os.path.join(here, 'Dicti.sql')).read())
con.commit()
con.close()
with zipfile.ZipFile(os.path.join(here, '..', 'assets', 'Dicti.db.zip'), 'w', zipfile.ZIP_DEFLATED) as z:
    z.write(db, 'Dicti.db')
os.remove(db)
